/*
 * Defers starting the held intent until run is called, which then starts it from the held context.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the episode screen once the interstitial ad is done.
 */
public class EpisodeLauncher implements Runnable {
    private final Context context;
    private final Intent intent;

    public EpisodeLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
