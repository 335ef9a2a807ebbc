/*
 * Exercises Podcast28958_Episode end to end. open() starts the launcher, clicks its first list
 * item, builds the Podcast28958 that click started, lays out its recycler so a row can be tapped,
 * and builds the episode screen from the intent that tap starts. Playback and caching run in the
 * real AudioService and AudioCacheService instances held by TestHost, driven by idle() and by
 * advance(), which moves the main looper's clock. setUp resets both caches so no progress or
 * download carries over from another test, and tearDown releases held bodies and destroys both
 * services.
 */
package com.ValraDex.SurahYusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Podcast28958_Episode opened as a user opens it: launcher, the episode list, a tap on an episode. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {
    private TestHost host;
    private Podcast28958 list;
    /**
     * Kept so tests can send new intents, recreate the screen or walk it through lifecycle states.
     * pe must be reassigned after every recreate.
     */
    private ActivityController<Podcast28958_Episode> controller;
    private Podcast28958_Episode pe;

    @Before
    public void setUp() {
        // Putting null under both cache file names drops whatever an earlier test stored, so
        // progress and downloads start empty.
        for (String file : new String[]{"audio_cache.dat", "Podcast28958_cache.dat"}) {
            AudioCacheService.putCache(file, null);
        }
        host = new TestHost();
        host.podcast();
        // Mounted storage is the default, and the storage test unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Releases any body that hold() is keeping back, so no server thread stays blocked into
        // the next test, then destroys both services.
        host.open();
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
    }

    /** Launcher -> Podcast28958 -> tap on the episode: the screen as it opens. */
    private void open(int episode) {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // Item 0 of the launcher list starts Podcast28958. Its intent is taken from the launcher,
        // and the activity is built from that intent.
        shadowOf(launcher.getListView()).performItemClick(0);
        list = Robolectric.buildActivity(Podcast28958.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.recycler);
        host.until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        // Measuring and laying out by hand creates the recycler's child rows, which getChildAt
        // needs for the tap. The rows are taken to be laid out top down in episode order.
        rv.measure(0, 0);
        rv.layout(0, 0, 400, 1000);
        rv.getChildAt(episode).performClick();
        host.idle();
        // setup() runs create through resume. The idles let the screen bind its services and show
        // the episode before the test reads it.
        controller = Robolectric.buildActivity(Podcast28958_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        pe = controller.get();
        host.idle();
    }

    private String text(int id) {
        return ((TextView) pe.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return pe.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void play() {
        click(R.id.play);
    }

    private void click(int id) {
        pe.findViewById(id).performClick();
        host.idle();
    }

    /** Long-press on the controls and picks the entry of the context menu that shows. */
    private void longPressMenu(String entry) {
        // The long press must be handled, and its menu appears as the latest dialog, an
        // android.app.AlertDialog rather than the support one.
        assertTrue(pe.findViewById(R.id.buttons).performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their displayed text, so a changed string fails here with the
            // AssertionError below.
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
                host.idle();
                return;
            }
        }
        throw new AssertionError(entry + " not in the menu");
    }

    private void playMode(PlayerMode mode) {
        // commit() writes synchronously, so the mode is stored before the screen reads it. The
        // stored value is the enum constant's name.
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit().putString(PodcastPreferences.KEY_PLAY_MODE, mode.name()).commit();
    }

    private void advance(long ms) {
        // Moves the main looper's clock by ms and runs the delayed messages that fall due, then
        // drains started services and the looper again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    @Test
    public void showsTheTappedEpisodeAnotherOnNewIntentAndKeepsItAcrossRecreation() {
        open(1);
        assertEquals("Ayat 21-57", text(R.id.title_text));
        // The track text is one-based: index 1 of three episodes shows "2 of 3".
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Yusuf in Egypt.", text(R.id.description_text));
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(shown(R.id.date_text) && text(R.id.date_text).length() > 0);
        play();
        click(R.id.pause);
        // The progress is stored for the third episode while the second is paused. When the new
        // intent switches to track 2, the seek bar must show that stored 105000 ms.
        cache().setProgress(TestHost.EPISODES[2], 105000); // past the paused episode's 1:30
        // TRACK_INDEX is zero-based, and newIntent delivers the intent to the same activity
        // instance.
        controller.newIntent(new Intent(pe, Podcast28958_Episode.class).putExtra("TRACK_INDEX", 2));
        assertEquals("Ayat 58-111", text(R.id.title_text));
        assertEquals(105000, ((SeekBar) pe.findViewById(R.id.seekbar)).getProgress());
        assertEquals("3 of 3", text(R.id.track_text));
        // recreate() returns a new instance, so pe is replaced. The new instance must still show
        // the track from the new intent, not the one the screen was first opened with.
        pe = controller.recreate().get();
        host.idle();
        assertEquals("Ayat 58-111", text(R.id.title_text));
        // Up from this detail screen goes back to its list
        shadowOf(pe).clickMenuItem(android.R.id.home);
        assertTrue(pe.isFinishing());
        // Nothing new is started: going up returns to the Podcast28958 already underneath.
        assertNull(shadowOf(pe).getNextStartedActivity());
    }

    @Test
    public void playStreamsPauseSeekStopAndRewind() {
        open(1);
        play();
        // STREAM is the play mode when none is stored, so play streams the URL instead of
        // downloading first.
        assertTrue(audio().isPlaying() && audio().isStreaming());
        assertEquals(1, audio().trackIndex);
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("Streaming", text(R.id.status_text));
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", text(R.id.status_text));
        play();
        assertEquals("Streaming", text(R.id.status_text));
        // About 5 s of the 60 s media pass. The bar follows by delayed updates, so the test
        // requires at least 4000 ms rather than exactly 5000.
        advance(5000);
        SeekBar bar = (SeekBar) pe.findViewById(R.id.seekbar);
        assertTrue(bar.getProgress() >= 4000);
        assertEquals(text(R.id.time_current), TimeFormatter.formatTime(bar.getProgress()));
        // a drag while paused: Play goes on from there
        click(R.id.pause);
        // A D-pad right press moves the bar by its key increment, as a drag would. Since progress
        // already stood at 4000 or more, it must now pass 5000.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int dragged = bar.getProgress();
        assertTrue(dragged > 5000);
        host.idle();
        // While paused, the new position is written to the cache under this episode's URL.
        assertEquals(dragged, cache().getProgress(TestHost.EPISODES[1]));
        play();
        // Play resumes from the dragged point, allowing 100 ms of drift.
        assertEquals(dragged, audio().getCurrentPosition(), 100);
        // Rewind seeks to the start without stopping, so both the player and the bar then read
        // under 100 ms.
        shadowOf(pe).clickMenuItem(R.id.rewind);
        host.idle();
        assertTrue(audio().getCurrentPosition() < 100);
        assertTrue(bar.getProgress() < 100);
        shadowOf(pe).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
        // STOPPED shows no text on this screen, where "Paused" stood before
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void aMediaErrorWhilePlayingShowsError() {
        // The shadow player raises an error with codes 1 and -1004 at 500 ms. After one second of
        // playback the service has stopped and the screen shows Error.
        host.media(TestHost.EPISODES[1], 60000).scheduleErrorAtOffset(500, 1, -1004);
        open(1);
        play();
        advance(1000);
        assertTrue(audio().isStopped());
        assertEquals("Error", text(R.id.status_text));
    }

    @Test
    public void downloadFirstShowsProgressCancelsPlaysFromTheCacheAndDeletes() {
        playMode(PlayerMode.DOWNLOAD_AND_PLAY);
        open(1);
        String url = TestHost.EPISODES[1];
        // While held, the server sends only the first half of each body, so the download stays in
        // progress and can be inspected mid-transfer.
        host.hold();
        play();
        // Makes the file the download will write playable by the shadow player, for the play from
        // cache later in this test.
        host.media(cache().getCachedPath(url), 60000);
        ProgressBar bar = (ProgressBar) pe.findViewById(R.id.download_progress);
        host.until(() -> shown(R.id.download_progress));
        // Traced: the body is 4096 bytes and half of it has been sent, and the bar reads 2 of 4,
        // so it counts whole kilobytes.
        assertEquals(2, bar.getProgress());
        assertEquals(4, bar.getMax());
        assertTrue(text(R.id.status_text).startsWith("Downloading"));
        assertFalse(audio().isPlaying());
        longPressMenu("Cancel download");
        // Opening the gate lets the server thread finish its write after the client has given up.
        // The download was already cancelled, so no cached file remains.
        host.open();
        host.until(() -> "Cancelled".equals(text(R.id.status_text)));
        assertFalse(shown(R.id.download_progress));
        assertFalse(cache().isCachedFile(url));

        // With the gate open, this play downloads fully and then plays the same track from the
        // cached file.
        play();
        host.until(() -> audio().isPlaying());
        assertTrue(cache().isCachedFile(url));
        assertTrue(audio().isPlayingFromCache());
        assertEquals(1, audio().trackIndex);

        shadowOf(pe).clickMenuItem(R.id.stop);
        host.idle();
        longPressMenu("Delete download");
        assertFalse(cache().isCachedFile(url));
        assertEquals("Deleted", text(R.id.status_text));
        // Deleting removes the cached file and shows Deleted, and that text has cleared itself
        // within 4.5 s.
        advance(4500);
        assertEquals("", text(R.id.status_text));
    }

    @Test
    public void followsTheServiceToItsNextTrackAndGoesBackToIt() {
        open(1);
        play();
        // 61 s is past the 60 s length of the second episode, so the service moves on to track 2
        // and the screen follows it.
        advance(61000);
        assertEquals(2, audio().trackIndex);
        assertEquals("Ayat 58-111", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
        // Showing another track while track 2 plays leaves that screen's play button visible.
        // goto_current_track returns to the playing track and shows its pause button.
        controller.newIntent(new Intent(pe, Podcast28958_Episode.class).putExtra("TRACK_INDEX", 0));
        assertEquals("1 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.play));
        shadowOf(pe).clickMenuItem(R.id.goto_current_track);
        assertEquals("3 of 3", text(R.id.track_text));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void withoutStorageAToastThenADownloadErrorInTheStatus() {
        playMode(PlayerMode.DOWNLOAD_AND_PLAY);
        // The episode answers 404, so the download fails once storage is mounted again.
        host.serve(TestHost.EPISODES[1], 404, "text/plain", new byte[0]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open(1);
        play();
        // Without mounted storage, play only shows a toast and leaves the cache entry at NONE, so
        // no download started.
        assertEquals(pe.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.Status.NONE, cache().getStatus(TestHost.EPISODES[1]));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        play();
        // The status reads "Error: " followed by a message that carries the HTTP status code.
        host.until(() -> text(R.id.status_text).startsWith("Error: "));
        assertTrue(text(R.id.status_text).contains("404"));
        assertFalse(audio().isPlaying());
    }

    @Test
    public void withoutTheCacheServicePlayTellsSoAndPlaysNothing() {
        // Binding to AudioCacheService now fails, so the screen has no cache and play must refuse
        // with a toast.
        shadowOf(host.app()).declareComponentUnbindable(new ComponentName(host.app(), AudioCacheService.class));
        open(1);
        play();
        assertEquals(pe.getString(R.string.error_unable_to_access_cache), ShadowToast.getTextOfLatestToast());
        assertFalse(audio().isPlaying());
    }

    /** The preferences item opens PodcastPreferences, whose play mode the play button follows. */
    @Test
    public void thePlayModeChosenInThePreferencesDecidesWhatPlayDoes() {
        open(1);
        shadowOf(pe).clickMenuItem(R.id.preferences);
        Intent started = shadowOf(pe).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        ListPreference mode = (ListPreference) prefs.findPreference(PodcastPreferences.KEY_PLAY_MODE);
        // STREAM is the value shown when nothing has been stored.
        assertEquals("STREAM", mode.getValue());
        mode.setValue("DOWNLOAD_AND_PLAY");
        // The lifecycle round trip stands for the user returning from the preferences screen.
        // After it, play follows the newly chosen mode.
        controller.pause().stop().restart().start().resume();
        host.idle();
        // The held gate keeps the download in DOWNLOADING long enough to observe it, and nothing
        // plays meanwhile.
        host.hold();
        play();
        assertFalse(audio().isPlaying());
        host.until(() -> cache().getStatus(TestHost.EPISODES[1]) == CacheItem.Status.DOWNLOADING);
    }

    /** A drag while nothing plays is kept in the cache: the bar shows it again and play starts there. */
    @Test
    public void aPositionDraggedBeforePlayIsRestoredAndPlayedFrom() {
        open(1);
        SeekBar bar = (SeekBar) pe.findViewById(R.id.seekbar);
        // With nothing playing, the drag is stored in the cache for this episode. Both the
        // recreated screen and the later play read it back from there.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int dragged = bar.getProgress();
        assertTrue(dragged > 0);
        assertEquals(TimeFormatter.formatTime(dragged), text(R.id.time_current));
        pe = controller.recreate().get();
        host.idle();
        assertEquals(dragged, ((SeekBar) pe.findViewById(R.id.seekbar)).getProgress());
        play();
        assertTrue(audio().isPlaying());
        // Play starts at the stored position, within 100 ms.
        assertEquals(dragged, audio().getCurrentPosition(), 100);
    }
}
