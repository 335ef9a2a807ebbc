/*
 * Static theme helpers that resolve an attribute to a resource id, wrap a context in another
 * theme, and read the primary text colour.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme lookups for tinting the episode controls like the toolbar.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The resource id a theme attribute points to, or 0 when the theme lacks it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int resolveColor(Context context) {
        // The colour comes from the context's own theme, or black when the attribute is missing;
        // the TypedArray is recycled in finally so it goes back to the pool.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
