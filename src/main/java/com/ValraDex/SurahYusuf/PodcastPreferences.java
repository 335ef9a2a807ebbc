/*
 * A preference screen inflated from an XML resource, with a static reader that other code calls
 * for the play mode saved under KEY_PLAY_MODE.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The settings screen of the podcast screens: the play mode (res/xml/podcast_preferences.xml). */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAY_MODE = "podcast_play_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The stored play mode; STREAM until one is chosen. */
    public static PlayerMode loadPlayMode(Context context) {
        // valueOf throws IllegalArgumentException for any stored string that is not exactly a
        // PlayerMode constant name, so every value the screen can store must be one.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayerMode.STREAM.name()));
    }
}
