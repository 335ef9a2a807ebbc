/*
 * Repeats a task on the main looper at a fixed half-second period, each run scheduling the next.
 */
package com.ValraDex.SurahYusuf;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class DelayedRunner {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public DelayedRunner(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Posting again after the task runs keeps the cycle going until stop removes the
                // pending post.
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start() {
        // Removing first keeps repeated start calls from running two cycles at once; the first run
        // comes one period after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
