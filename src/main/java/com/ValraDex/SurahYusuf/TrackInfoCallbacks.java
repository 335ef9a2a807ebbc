/*
 * Two single-method listeners the list uses to report a tapped row and a context menu opened for a
 * row, both by position.
 */
package com.ValraDex.SurahYusuf;

import android.view.ContextMenu;

/**
 * What the episode list reports to its screen.
 */
public interface TrackInfoCallbacks {

    interface EpisodeSelectListener {
        void onEpisodeSelected(int position);
    }

    interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }
}
