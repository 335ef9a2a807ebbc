/*
 * Runs requests one at a time on IntentService's worker thread as a foreground service.
 * onStartCommand posts the notification from fileNotification; onHandleIntent looks up the
 * registered map, writes it, broadcasts the result, and then drops the notification.
 * AudioCacheUpdater reuses both write and the notification.
 */
package com.ValraDex.SurahYusuf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that file in the app's
 * files folder. Reports SAVED, CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.ValraDex.SurahYusuf.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground cache-file job, on AudioCacheService's channel. */
    static Notification fileNotification(Context context) {
        // Ongoing, so the user cannot dismiss it while the job runs; AudioCacheUpdater shows the
        // same notification under the same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheFor(filename);
        // Stays CANCELLED when no map is registered under filename, and then no file is touched.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.ValraDex.SurahYusuf.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true removes the notification together with the foreground state.
        stopForeground(true);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file; closing in finally flushes the buffered bytes
        // and releases the file even when map.write throws.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }
}
