/*
 * Deletes one file on a background thread and hands the result to the listener on the main thread.
 */
package com.ValraDex.SurahYusuf;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean didDelete);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is File.delete's, which is false when no file
        // was there to delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean didDelete) {
        listener.onDeleted(didDelete);
    }
}
