/*
 * Turns the result of a background metadata load into one of three listener calls on the main
 * thread.
 */
package com.ValraDex.SurahYusuf;

import android.os.AsyncTask;

/**
 * Base of the track info loaders. doInBackground returns the metadata, or null when it could not
 * be read; the listener then hears loaded or failed, or cancelled after cancel(true).
 */
public abstract class PendingExpandTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    private final StreamInfoLoader.IcyInfoLoadListener listener;

    PendingExpandTask(StreamInfoLoader.IcyInfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata trackMetadata) {
        if (trackMetadata != null) {
            listener.onIcyInfoLoaded(trackMetadata);
        } else {
            listener.onIcyInfoLoadFailed();
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once cancelled, so each task reaches the
        // listener exactly once.
        listener.onIcyInfoLoadCancelled();
    }
}
