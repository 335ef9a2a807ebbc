/*
 * Maps a context's own class to its index in the resource arrays of screen class names, and maps
 * an index back to that screen's manifest label.
 */
package com.ValraDex.SurahYusuf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names a screen for share and analytics texts. A screen's id is its position in the first of
 * R.array.activity_000_classes and R.array.hidden_activity_classes that lists its class.
 */
public final class ShareTextHelper {
    private ShareTextHelper() {
    }

    /** The id of the context's own screen, or -1 when neither array lists it. */
    public static int getAppLabelId(Context context) {
        // activity_000_classes is searched first, so a class listed in both arrays gets its index
        // there; a class found only in hidden_activity_classes gets its position in that array.
        for (int classArray : new int[]{R.array.activity_000_classes, R.array.hidden_activity_classes}) {
            String[] classNames = context.getResources().getStringArray(classArray);
            for (int i = 0; i < classNames.length; i++) {
                // Entries are relative to the package, e.g. the entry MainActivity matches the
                // class com.ValraDex.SurahYusuf.MainActivity.
                if ((context.getPackageName() + "." + classNames[i]).equals(context.getClass().getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The label of the screen listed at id in activity_000_classes, else the app's label. */
    public static String getAppLabel(Context context, int id) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative id, an id past the end of the array, or an activity the package manager
        // cannot find all fall back to the application's label.
        if (id >= 0 && id < classNames.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context.getPackageName(), context.getPackageName() + "." + classNames[id]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
