/*
 * Gives every screen the same start. onCreate has the subclass set its layout, hides the action
 * bar when the toolbar is off, and shows Up for a detail screen or one whose isParentReachable is
 * true. onOptionsItemSelected handles Up: a top-level screen restarts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP before finishing, and a detail screen only finishes.
 * ParentReachabilityChecker lets a subclass answer isParentReachable from
 * getParentClassNamesArray.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the subclass's layout, its title and the Up button.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity is listed among its parent class names, so the launcher shows it
     * and Up can return there. The answer is computed once per checker.
     */
    public static class ParentReachabilityChecker {
        /**
         * Null until the first isReachable call; the answer is then kept for every later call,
         * whatever context is passed.
         */
        private Boolean reachable;

        public ParentReachabilityChecker() {
        }

        /**
         * context must be an AndromoActivity. The full class name, with the package and its dot
         * cut off, is looked up in the parent names: com.ValraDex.SurahYusuf.MainActivity in
         * package com.ValraDex.SurahYusuf is checked as MainActivity, and a class in a sub-package
         * keeps its prefix, such as ui.MainActivity.
         */
        public boolean isReachable(Context context, String style) {
            if (reachable == null) {
                AndromoActivity activity = (AndromoActivity) context;
                String name = activity.getClass().getName().substring(activity.getPackageName().length() + 1);
                reachable = Arrays.asList(activity.getParentClassNamesArray()).contains(name);
            }
            return reachable;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is read only after the subclass's setContentView, so any bar that call
        // installs is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up is enabled even on a hidden action bar.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's colours, no swatch of its own.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * An overload for subclasses: true only when both the platform's menu result and the caller's
     * result are true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        return super.onCreateOptionsMenu(menu) && result;
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than Up get the default handling.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A detail screen goes back to its list; a top-level screen to the launcher.
        if (!isDetailActivity()) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }
}
