/*
 * Names the two ways a remote episode can be played.
 */
package com.ValraDex.SurahYusuf;

/**
 * The episode screen's play mode, set in PodcastPreferences: STREAM plays a remote episode at
 * once; DOWNLOAD_AND_PLAY downloads it into the audio cache first and plays it from there.
 */
public enum PlayerMode {
    STREAM, DOWNLOAD_AND_PLAY
}
