/*
 * Stand-in for the ad service, which is not rebuilt: it shows no ad. An interstitial request
 * runs its continuation at once, so what follows the ad still happens.
 */
package com.ValraDex.SurahYusuf;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement) {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }

    public static void showInterstitial(Activity activity, Runnable continuation) {
        continuation.run();
    }
}
