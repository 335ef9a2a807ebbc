package com.ValraDex.SurahYusuf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastSmokeTest {
    @Test
    public void smoke() throws Exception {
        TestHost host = new TestHost();
        host.podcast();
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = launcher.getListView();
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        final Podcast28958 p = Robolectric.buildActivity(Podcast28958.class, started).setup().get();
        final RecyclerView rv = (RecyclerView) p.findViewById(R.id.recycler);
        host.until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        rv.measure(0, 0);
        rv.layout(0, 0, 400, 1000);
        System.out.println("CHILDREN " + rv.getChildCount());
        rv.getChildAt(1).performClick();
        host.idle();
        Intent ep = shadowOf(p).getNextStartedActivity();
        System.out.println("EP " + ep);
        Podcast28958_Episode e = Robolectric.buildActivity(Podcast28958_Episode.class, ep).setup().get();
        host.idle();
        System.out.println("TITLE " + ((android.widget.TextView) e.findViewById(R.id.title_text)).getText());
        System.out.println("TRACK " + ((android.widget.TextView) e.findViewById(R.id.track_text)).getText());
        e.findViewById(R.id.play).performClick();
        host.until(() -> ((android.widget.TextView) e.findViewById(R.id.status_text)).getText().length() > 0);
        host.idle();
        System.out.println("STATUS " + ((android.widget.TextView) e.findViewById(R.id.status_text)).getText());
    }
}
