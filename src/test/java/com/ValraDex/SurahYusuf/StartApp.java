/*
 * Renders one screen of the app for a person to look at. It starts the launcher with the served
 * feed, optionally opens the activity whose simple class name the screen property gives, waits a
 * fixed time for background work, then prints every visible non-empty text and writes a PNG of the
 * window. It runs as a test only to get Robolectric's environment, with native graphics and the
 * fixed 360 by 640 dp xhdpi configuration.
 */
package com.ValraDex.SurahYusuf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command for people (README): opens the launcher, or the screen named by -Dscreen,
 * with the test host, prints the screen's visible text and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost host = new TestHost();
        host.podcast();
        String screen = System.getProperty("screen", "");
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        if (!screen.isEmpty()) {
            // The property names a class relative to the app's package. The launcher starts it as
            // navigation would, and the activity is then built from that same intent.
            Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
            activity.startActivity(intent);
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        }
        // the podcast feed is fetched on the playlist manager's worker thread
        for (int i = 0; i < 100; i++) {
            // 100 rounds of 20 ms give about two seconds for the feed and other threads to finish.
            // Nothing is awaited, so a slower fetch leaves the list empty in the output.
            host.idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect. The target directory
            // must exist relative to the working directory, or the write throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A hidden view hides its whole subtree, so recursion stops at it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
