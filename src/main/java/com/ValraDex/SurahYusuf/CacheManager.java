/*
 * Lets the episode screens read one URL's cache status and stored position, and be told through
 * StatusCallback when that status changes.
 */
package com.ValraDex.SurahYusuf;

/**
 * What the screens ask of the audio cache about one URL: its status and its stored position.
 */
public interface CacheManager {
    CacheItem.Status getStatus(String key);

    int getProgress(String key);

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
