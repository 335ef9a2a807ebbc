/*
 * States of loading, expanding and saving a playlist; each group has a running state, its outcomes
 * and a cancelled state.
 */
package com.ValraDex.SurahYusuf;

/**
 * What Audio230247_PlaylistManager last did. The names are persisted and broadcast, so they must
 * not be renamed.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
