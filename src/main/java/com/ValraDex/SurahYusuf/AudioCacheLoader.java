/*
 * Runs one request at a time on IntentService's worker thread. read opens the file and hands the
 * stream to AudioCacheMap.read with AudioCacheService.cacheCapacity. onHandleIntent registers the
 * result and reports by local broadcast. AudioCacheUpdater also calls read directly when a file
 * has no registered map.
 */
package com.ValraDex.SurahYusuf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map with
 * AudioCacheService.putCache. Reports LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * destroyed while reading) or ERROR, with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.ValraDex.SurahYusuf.extra.";
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            final AudioCacheMap map = read(this, filename);
            // A read that finishes after the service is destroyed is dropped without being
            // registered.
            result = cancelled ? "CANCELLED" : "LOADED";
            if (!cancelled) {
                AudioCacheService.putCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result names the action, as in ...AudioCacheLoader.broadcast.LOADED;
        // MERGE_AND_DELETE is copied from the request and is false when absent.
        final Intent broadcast = new Intent("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A missing file makes openFileInput throw FileNotFoundException before anything is read;
     * finally closes the stream whether parsing succeeds or throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in, AudioCacheService.cacheCapacity());
        } finally {
            in.close();
        }
    }
}
