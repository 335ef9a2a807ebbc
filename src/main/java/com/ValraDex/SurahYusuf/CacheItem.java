/*
 * Holds the cache state of one audio URL: its kept-download flag, its file path, its status and
 * its stored position, with display text for each status.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;

/**
 * One entry of an AudioCacheMap. downloaded is the entry's "persistent" flag: the file at filePath
 * is a finished download that eviction keeps. progress is the stored playback position (ms).
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED;

        /** The text shown for the status, from R.array.cache_status_text in declaration order. */
        public String toDisplayText(Context context) {
            // ordinal() indexes the array, so each new constant needs its text at the same
            // position; an array shorter than the enum throws ArrayIndexOutOfBoundsException here.
            return context.getResources().getStringArray(R.array.cache_status_text)[ordinal()];
        }
    }

    public boolean downloaded;
    public String filePath = "";
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
