/*
 * Static checks of the network and of the audio cache's storage, answered through the application
 * context that init stores.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache checks for callers without a Context. The app hands over its context once, at
 * its start (SurahYusufApplication).
 */
public class Connectivity {
    /**
     * Set once by init; isAvailable and canDownload dereference it, so calling them before init
     * throws NullPointerException.
     */
    private static Context context;

    static void init(Context appContext) {
        // Keeps the application context rather than the one passed in, so an activity handed over
        // is not held by this static field.
        context = appContext.getApplicationContext();
    }

    /** True while a network connection is up. */
    public static boolean isAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True while the audio cache's storage can be read and written. */
    public static boolean canUseCache() {
        return ExternalStorage.isAvailable();
    }

    /** True when a download can both be fetched and stored. */
    public static boolean canDownload() {
        return isAvailable() && canUseCache();
    }
}
