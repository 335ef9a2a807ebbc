/*
 * Sets process-wide state once at startup, before any activity or service runs; the audio cache
 * folder goes in external app storage, or in internal storage when getExternalFilesDir returns
 * null.
 */
package com.ValraDex.SurahYusuf;

import android.app.Application;

import java.io.File;

/**
 * The app's start: hands the application context to the helpers that work without one.
 */
public class SurahYusufApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Connectivity.init(this);
        final File external = getExternalFilesDir(null);
        AudioCacheMap.cacheFolder = new File(external != null ? external : getFilesDir(), "audio_cache").getPath();
    }
}
