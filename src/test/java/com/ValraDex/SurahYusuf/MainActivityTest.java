/*
 * Checks the launcher against its R.array.activity_000_classes resource: there must be one list
 * row per class name. For each row, a tap must start the activity named by the package name plus
 * that entry. The started intent then builds that screen, whose title must equal the row's label,
 * and whose Up item must start the launcher again and finish the screen.
 */
package com.ValraDex.SurahYusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEachScreenByItsLabelAndOpensTheOneTapped() throws Exception {
        new TestHost().podcast();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = launcher.getListView();
        assertEquals(classes.length, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            // asSubclass fails the test at once if a listed name is not an Activity, before
            // buildActivity is tried.
            Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            assertEquals(launcher.getPackageName() + "." + classes[i], screen.getName());
            Activity opened = Robolectric.buildActivity(screen, started).setup().get();
            assertEquals(list.getAdapter().getItem(i), opened.getTitle().toString());
            // Up from a screen the launcher lists goes back to the launcher
            shadowOf(opened).clickMenuItem(android.R.id.home);
            assertEquals(MainActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
            assertTrue(opened.isFinishing());
        }
    }
}
