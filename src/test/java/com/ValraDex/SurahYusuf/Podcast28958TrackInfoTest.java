/*
 * Drives Podcast28958's track-info and set-as-sound paths by calling its context-menu and
 * permission-result handlers directly, against a feed served by TestHost. The setup rewrites the
 * served feed so that episode 1 points at a relative asset path and episode 2 at a live stream,
 * then waits until the list adapter holds all three items. info() and granted() are the entry
 * points, and shown() reads whichever dialog is latest, so a test must remove dialog 2 before
 * asking about another track. Results are read from toasts, the latest dialog, recorded local
 * broadcasts and the media-store rows of the default sounds.
 */
package com.ValraDex.SurahYusuf;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

/**
 * Through Podcast28958's own handlers: track info (context-menu group 6, item id = track)
 * and the ringtone permission result (request code = group 1-3, track from the pending field).
 * The feed holds a remote episode (0), an asset (1) and a live stream (2). Robolectric's showDialog
 * prepares a dialog only when it creates it, so the tests remove the info dialog before asking again.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast28958TrackInfoTest {
    /**
     * LIVE replaces the third episode's enclosure, and STATUS is the status page on the same host
     * and port that the stream lookup requests. A test either serves STATUS itself or leaves it
     * unserved, so TestHost answers 404.
     */
    private static final String LIVE = "http://radio.example.test:8000/live", STATUS = "http://radio.example.test:8000/7.html";
    /**
     * The info dialog joins the episode title and the stream title with two of these separators,
     * so expected text uses the platform value instead of a literal newline.
     */
    private static final String NL = System.getProperty("line.separator");
    private final TestHost host = new TestHost();
    private Podcast28958 p;

    @Before
    public void open() throws Exception {
        host.podcast();
        // The first replace swaps the second episode's URL for a relative asset path. The second
        // matches the URL together with the type attribute that follows it, so only the third
        // enclosure becomes the live stream typed audio/x-mpegurl. If the resource text differs, a
        // replace quietly does nothing and the later title assertions fail.
        String feed = new String(Files.readAllBytes(Paths.get(TestHost.class.getResource("/podcast_feed.xml").toURI())), UTF_8)
                .replace(TestHost.EPISODES[1], "Html68148/index.html")
                .replace(TestHost.EPISODES[2] + "\" type=\"audio/mpeg", LIVE + "\" type=\"audio/x-mpegurl");
        // Responses are keyed by URL, so this replaces the unchanged feed that podcast()
        // registered.
        host.serve(host.app().getString(R.string.Podcast28958_feed_url), 200, "application/rss+xml", feed.getBytes(UTF_8));
        p = Robolectric.buildActivity(Podcast28958.class).setup().get();
        RecyclerView rv = (RecyclerView) p.findViewById(R.id.recycler);
        // The feed is fetched off the main thread, so the test polls until all three episodes are
        // in the adapter before it calls any handler.
        host.until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
    }

    /** Chooses "track info" in the track's context menu. */
    private void choose(int track) {
        // The menu item id carries the track index, and group 6 selects the track-info action.
        // onContextItemSelected must return true, which means it handled the item.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        assertTrue(p.onContextItemSelected(item));
    }

    /** Chooses "track info", then waits for the info dialog or a toast. */
    private void info(int track) {
        // The count is taken before choosing, so an older toast cannot end the wait below.
        int toasts = ShadowToast.shownToastCount();
        choose(track);
        // Either a toast (on failure or cancel) or an AlertDialog ends the wait. An earlier
        // AlertDialog that is still the latest dialog would also end it at once, which is why the
        // tests remove dialog 2 between tracks.
        host.until(() -> ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** The text of the shown info dialog's view, or null when that section is hidden. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden section yields null instead of its stale text, so assertNull checks that the
        // section is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamInfoShowsTheStreamTitleWithListenersAndBitrate() {
        // Traced through the assertions: the first field 12 and the fifth field 9 fill the
        // listener line, and the sixth field 128 fills the bitrate. Everything after the sixth
        // comma, commas included, becomes the stream title.
        host.serve(STATUS, 200, "text/html", "<html><body>12,1,40,100,9,128,Yusuf, the dream</body></html>".getBytes(UTF_8));
        info(2);
        assertEquals("Ayat 58-111" + NL + NL + "Yusuf, the dream", shown(R.id.title_text));
        String lines = shown(R.id.shoutcast_text);
        assertTrue(lines, lines.contains(p.getString(R.string.metadata_status_online)));
        assertTrue(lines, lines.contains(p.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(lines, lines.contains(p.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aFailedLiveLookupShowsNoStatusAndIsNotRetriedForThatUrl() {
        info(2); // 7.html is not served: the lookup fails
        assertEquals("Ayat 58-111", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
        // Dialog id 2 is the info dialog. Removing it makes the next request create and prepare
        // the dialog again instead of reshowing the old one.
        p.removeDialog(2);
        host.serve(STATUS, 200, "text/html", "12,1,40,100,9,128,Yusuf".getBytes(UTF_8));
        // The status page is now served, yet the section stays hidden: once a lookup for a URL has
        // failed, that URL is not looked up again within this activity.
        info(2);
        assertEquals("Ayat 58-111", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void remoteAndAssetEpisodeInfoShowsTitleAndDescription() {
        // Index 0 is the remote episode and index 1 is the asset path put in by setup. Both show
        // the title and description from the feed.
        String[][] episodes = {{"Ayat 1-20", "The dream of Yusuf."}, {"Ayat 21-57", "Yusuf in Egypt."}};
        for (int track = 0; track < episodes.length; track++) {
            info(track);
            assertEquals(episodes[track][0], shown(R.id.title_text));
            assertEquals(episodes[track][1], shown(R.id.description_text));
            p.removeDialog(2);
        }
    }

    @Test
    public void episodeInfoToastsWhenItFailsOrIsCancelled() {
        // Makes the metadata retriever throw for the first episode's URL with empty headers, so
        // the lookup fails and ends in the failure toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TestHost.EPISODES[0], new HashMap<String, String>()), new IllegalArgumentException());
        info(0);
        assertEquals(p.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // An executor that drops its runnables leaves the AsyncTask pending forever, so its dialog
        // stays up for the cancel below. The override stays in place for the rest of this test.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { }); // the lookup never finishes
        choose(0);
        ShadowDialog.getLatestDialog().cancel();
        // Two toasts in total: the failure above and this cancellation.
        host.until(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(p.getString(R.string.retrieval_of_track_info_cancelled), ShadowToast.getTextOfLatestToast());
    }

    /** Answers the storage permission request of the group (1-3) for the track, as granted. */
    private void granted(int group, int track, String storage) throws Exception {
        // The handler takes the track from this private field, not from the permission arrays, so
        // reflection sets it as a pending request would.
        java.lang.reflect.Field pending = Podcast28958.class.getDeclaredField("pendingPermissionTrack");
        pending.setAccessible(true);
        pending.setInt(p, track);
        ShadowEnvironment.setExternalStorageState(storage);
        // The request code is the group. A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        p.onRequestPermissionsResult(group, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{0});
    }

    @Test
    public void aGrantedPermissionSetsThatDefaultSound() throws Exception {
        // Records SetRingtoneService's success broadcasts, so each round can wait for its own.
        List<Intent> set = host.record(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // Ordered so that group g maps to types[g - 1]: 1 is ringtone, 2 is notification, 3 is
        // alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group = 1; group <= 3; group++) {
            // The lambda needs an effectively final copy of the counter. After group g has run, g
            // broadcasts have been heard.
            int seen = group;
            granted(group, 0, Environment.MEDIA_MOUNTED);
            host.until(() -> set.size() == seen);
            // The default URI for each type must resolve to a media-store row titled with the
            // first episode's title.
            try (Cursor cursor = p.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(p, types[group - 1]),
                    new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("Ayat 1-20", cursor.getString(0));
            }
        }
    }

    @Test
    public void ringtoneRefusesALiveStreamAndNeedsStorageAndForARingtoneAPhone() throws Exception {
        // Track 2 is the live stream, so the notification request is refused with a toast.
        granted(2, 2, Environment.MEDIA_MOUNTED);
        assertEquals(p.getString(R.string.unable_to_set_live_stream, p.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // With no phone type only the ringtone group is refused. This setting carries over to the
        // alarm case below, whose toast is about storage instead.
        shadowOf((TelephonyManager) p.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        granted(1, 0, Environment.MEDIA_MOUNTED);
        assertEquals(p.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        granted(3, 0, Environment.MEDIA_REMOVED);
        assertEquals(p.getString(R.string.unable_to_set_no_external_storage, p.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }
}
