/*
 * Handles one request at a time on the worker thread, as a foreground service under
 * AudioCacheSaver's notification. It finds the map for the named file, marks the key, writes the
 * whole map with AudioCacheSaver.write, and then broadcasts and leaves the foreground.
 */
package com.ValraDex.SurahYusuf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the one AudioCacheService has open: the file's registered map, or else the file itself,
 * is updated and the file saved. Reports SAVED, CANCELLED when the download at PATH is gone, or
 * ERROR, echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.ValraDex.SurahYusuf.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground at once.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.ValraDex.SurahYusuf.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "CANCELLED";
        // If the download file is gone, nothing is written.
        if (new File(path).exists()) {
            try {
                // The registered map is used first, so its unsaved changes go into the file;
                // otherwise the file is read, and a missing file starts a new map at the cache
                // capacity. Any other read or write failure gives ERROR.
                AudioCacheMap map = AudioCacheService.getCacheFor(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
                    }
                }
                // setPath adds the key if needed; marking it downloaded keeps it safe from later
                // eviction.
                map.setPath(key, path);
                map.setPersistent(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.ValraDex.SurahYusuf.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, which is how the echoed values come back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
