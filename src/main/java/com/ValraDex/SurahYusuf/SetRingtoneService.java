/*
 * An IntentService that handles one intent at a time on its worker thread. For each intent it
 * opens the episode's audio and writes it into the media store under the folder for the requested
 * sound type. It then sets the file as that type's default and reports by local broadcast. open
 * chooses the source and copy moves the bytes. onHandleIntent builds a single broadcast intent and
 * switches its action to ERROR when any step throws.
 */
package com.ValraDex.SurahYusuf;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an episode's audio to the public Ringtones, Notifications or Alarms folder, adds it to
 * the media store and makes it the default sound of that type (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM). Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public static final String
            extra_AUDIO_ITEM = "com.ValraDex.SurahYusuf.SetRingtoneService.AUDIO_ITEM",
            extra_AUDIO_FOLDER = "com.ValraDex.SurahYusuf.SetRingtoneService.AUDIO_FOLDER",
            extra_RINGTONE_TYPE = "com.ValraDex.SurahYusuf.SetRingtoneService.RINGTONE_TYPE",
            BROADCAST_RINGTONE_SET = "com.ValraDex.SurahYusuf.SetRingtoneService.RINGTONE_SET",
            BROADCAST_ERROR = "com.ValraDex.SurahYusuf.SetRingtoneService.ERROR",
            extra_ERROR_MESSAGE = "com.ValraDex.SurahYusuf.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(extra_AUDIO_ITEM);
        String folder = intent.getStringExtra(extra_AUDIO_FOLDER);
        int type = intent.getIntExtra(extra_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
        // A receiver's filter must list every category of the intent, so receivers need
        // CATEGORY_DEFAULT in their filters to get either action.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The stream is opened only when there is an item with a url, and try-with-resources
        // closes it on every exit; a null stream takes the same IOException path as any other
        // failure.
        try (InputStream in = item != null && item.url != null ? open(item, folder) : null) {
            if (in == null) {
                throw new IOException("No audio item");
            }
            // The file and display name are the last path segment, e.g. ep1.mp3 for a URL ending
            // in /podcast/ep1.mp3.
            String name = Uri.parse(item.url).getLastPathSegment();
            // TYPE_ALARM goes to Alarms, TYPE_NOTIFICATION to Notifications, and every other
            // value, including a missing extra, to Ringtones.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The audio table takes audio types only; an unknown extension is taken as MP3.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
            // Exactly one of the three flags is true for the three known types, so the row is
            // marked only as the requested kind; an unknown type leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store places the file and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // If the copy fails, the inserted row is deleted so no empty entry stays in
                    // the media store, and the error is rethrown to the outer catch.
                    try {
                        copy(in, getContentResolver().openOutputStream(uri));
                    } catch (IOException e) {
                        getContentResolver().delete(uri, null, null);
                        throw e;
                    }
                }
            } else {
                // Before scoped storage the file is written straight into the public folder, which
                // is created when missing; a null name fails here; the file is registered by its
                // DATA path only after it is written.
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                if (name == null || (!dir.isDirectory() && !dir.mkdirs())) {
                    throw new IOException("Cannot write to " + dir);
                }
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Both branches meet here; a null uri means the insert was refused, and it is reported
            // as an error instead of setting a default.
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.putExtra(extra_ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Opens the item's audio: an asset under folder, the cached file, a download, or a local file or resource. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCacheFor("audio_cache.dat");
        // The cache is checked first, so an episode already downloaded is read from disk instead
        // of from its asset or the network; the map may be null.
        if (cache != null && cache.isCachedFile(item.url)) {
            return new java.io.FileInputStream(cache.getCachedPath(item.url));
        } else if (item.isAsset()) {
            // An asset url is relative to folder unless folder is null or empty, e.g. folder audio
            // and url ep1.mp3 open audio/ep1.mp3.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            int status = connection.getResponseCode();
            // Any final status other than 200 disconnects and fails, with the URL and the status
            // in the message.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException(item.url + ": HTTP " + status);
            }
            return connection.getInputStream();
        }
        // Otherwise a path starting with / becomes a file URI, and any other string is parsed as a
        // URI for the content resolver.
        return getContentResolver().openInputStream(item.url.startsWith("/") ? Uri.fromFile(new File(item.url)) : Uri.parse(item.url));
    }

    /**
     * Copies in 8 KiB chunks until end of stream and always closes out, but leaves in open for the
     * caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
