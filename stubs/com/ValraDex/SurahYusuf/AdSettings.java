/*
 * Stand-in for the ad service's settings, which is not rebuilt: the placements the screens name.
 */
package com.ValraDex.SurahYusuf;

public final class AdSettings {
    private AdSettings() {
    }

    public enum AdPlacement {
        CONTENT
    }
}
