/*
 * Runs the episode list screen from end to end on the test host. The screen is opened through the
 * launcher's first row, with the playlist manager, audio service and cache service started on the
 * host, and with the feed and media coming from what the host serves. setUp empties the static
 * caches and the current playlist and records the manager's local broadcasts by short name, so
 * tests can wait on them and check their order. open waits until the list shows three episodes and
 * a save has been broadcast, and tearDown drains pending playlist work and shuts the services
 * down. Tests drive the screen through its buttons, its options menu and the rows' long-press
 * menus, which they pick by group id.
 */
package com.ValraDex.SurahYusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The episode list screen, opened from the launcher with the services running on the test host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast28958Test {
    /**
     * Prefix of the manager's broadcast actions, shared by the filter below and by the broadcast
     * sent in the state test.
     */
    private static final String PM = "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.";
    private final List<String> managerBroadcasts = new ArrayList<>();
    private TestHost host;
    private ActivityController<Podcast28958> controller;
    private Podcast28958 p;
    private RecyclerView rv;

    @Before
    public void setUp() {
        // The caches and the current playlist are static and would carry one test's downloads and
        // episodes into the next, so each is emptied before the host starts.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast28958_cache.dat", null);
        Audio230247_PlaylistManager.setCurrentPlaylist(null);
        host = new TestHost();
        host.podcast();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        // Broadcasts that carry the DEFAULT category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, the action ending in broadcast.PLAYLIST_SAVED is stored as
                // PLAYLIST_SAVED.
                managerBroadcasts.add(intent.getAction().substring(PM.length() + "broadcast.".length()));
            }
        }, filter);
    }

    /** Leaves no playlist work running into the next test: the manager answers in order. */
    @After
    public void tearDown() {
        // Some tests destroy the screen themselves, so it is destroyed here only if it is still
        // alive.
        if (!p.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        managerBroadcasts.clear();
        // This load of a file that never exists queues behind any request still pending, and its
        // PLAYLIST_NOT_LOADED answer is the sign that those requests are done.
        host.app().startService(Audio230247_PlaylistManager.createLoadIntent(host.app(), "none.json"));
        host.until(() -> managerBroadcasts.contains("PLAYLIST_NOT_LOADED"));
        // The services are shut down by hand, so no playback or download goes on into the next
        // test.
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
    }

    /** Opens the episode list as a person does: the launcher's first entry. */
    private Podcast28958 open() {
        launch();
        // Waits for both the three rows and a PLAYLIST_SAVED answer, so the saved file is in place
        // before a test reads it or restarts the screen.
        host.until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3 && managerBroadcasts.contains("PLAYLIST_SAVED"));
        return p;
    }

    private void launch() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        shadowOf(launcher.getListView()).performItemClick(0);
        // The screen is built from the intent the launcher started, so it begins with whatever the
        // launcher put in it.
        controller = Robolectric.buildActivity(Podcast28958.class, shadowOf(launcher).getNextStartedActivity()).setup();
        p = controller.get();
        rv = (RecyclerView) p.findViewById(R.id.recycler);
    }

    private String row(int index, int viewId) {
        return ((TextView) rowView(index).findViewById(viewId)).getText().toString();
    }

    private View rowView(int index) {
        // RecyclerView creates row views only in layout. A fixed 400 by 1000 px box holds all
        // three rows, and with nothing scrolled, child index equals row index.
        rv.measure(0, 0);
        rv.layout(0, 0, 400, 1000);
        return rv.getChildAt(index);
    }

    /** The row's long-press menu, as the list builds it. */
    private ContextMenuBuilder contextMenu(int index) {
        // Building the menu directly gives the items the row registers for its long press, without
        // a real long click.
        ContextMenuBuilder menu = new ContextMenuBuilder(p);
        rowView(index).createContextMenu(menu);
        return menu;
    }

    private String groups(int index) {
        ContextMenuBuilder menu = contextMenu(index);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }

    /**
     * Group ids as these tests use them: 13 cancels a download, 14 streams, 15 plays the cached
     * file, 16 pauses, 17 stops, 18 rewinds and 19 deletes the download. The test fails if the row
     * does not offer the group.
     */
    private void select(int index, int group) {
        ContextMenuBuilder menu = contextMenu(index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(p.onContextItemSelected(menu.getItem(i)));
                host.idle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " for row " + index);
    }

    private void advance(int ms) {
        // Moves the main looper clock forward, so posts delayed by up to ms run before the host is
        // idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    private void click(int viewId) {
        p.findViewById(viewId).performClick();
        host.idle();
    }

    private void menu(int itemId) {
        assertTrue(shadowOf(p).clickMenuItem(itemId));
        host.idle();
    }

    private MenuItem refreshItem() {
        // The refresh item lives in the menu of the app-compat action bar toolbar, which is found
        // by that toolbar's id.
        return ((Toolbar) p.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsTheFeedAndSavesItTheNextStartLoadsTheSavedFile() {
        open();
        // A first start has no saved file, which gives PLAYLIST_NOT_LOADED; the feed is then
        // expanded and saved.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertEquals("Ayat 21-57", row(1, R.id.episode_title));
        assertTrue(new File(p.getFilesDir(), "Podcast28958_playlist.json").exists());

        controller.pause().stop().destroy();
        host.until(() -> managerBroadcasts.size() == 4); // onStop saves again
        managerBroadcasts.clear();
        open();
        // The second start finds the saved file, so its first answer is LOADED and the feed is not
        // expanded again.
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertFalse(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals("Ayat 58-111", row(2, R.id.episode_title));
    }

    @Test
    public void refreshStaysOnTheActionBarAfterAFailedFirstExpansionAndReExpandsWithTheIndicator() throws Exception {
        String feed = host.app().getString(R.string.Podcast28958_feed_url);
        // A 500 answer with an empty body makes the first expansion fail.
        host.serve(feed, 500, "text/plain", new byte[0]);
        launch();
        host.until(() -> managerBroadcasts.contains("ERROR"));
        // a failed expansion ends the indicator and leaves Refresh on the action bar to retry
        assertFalse(refreshItem().isActionViewExpanded());
        // isActionButton means Refresh shows on the bar itself, not in the overflow.
        assertTrue(((MenuItemImpl) refreshItem()).isActionButton());
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        // The held response keeps the second expansion running, so the indicator can be checked
        // while it waits.
        host.serveHeld(feed, "application/rss+xml", Files.readAllBytes(Paths.get(getClass().getResource("/podcast_feed.xml").toURI())), arrived, release);
        managerBroadcasts.clear();
        menu(R.id.refresh);
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        host.idle();
        // While the fetch is held, Refresh's action view stays expanded as the indicator.
        assertTrue(refreshItem().isActionViewExpanded());
        release.countDown();
        host.until(() -> managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        // Once EXPANDED arrives, the indicator collapses again.
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() {
        open();
        rowView(1).performClick();
        host.idle();
        Intent started = shadowOf(p).getNextStartedActivity();
        assertEquals(Podcast28958_Episode.class.getName(), started.getComponent().getClassName());
        // The episode screen is built from row 1's intent, and its title shows the second episode.
        Podcast28958_Episode episode = Robolectric.buildActivity(Podcast28958_Episode.class, started).setup().get();
        host.idle();
        assertEquals("Ayat 21-57", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theControlsPlayPauseStopMoveRepeatAndGoToTheCurrentTrack() {
        open();
        AudioService audio = host.service(AudioService.class);
        menu(R.id.goto_current_track);
        // Before anything plays there is no current track, and a toast says so.
        assertEquals(p.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Play with nothing chosen starts the first track, index 0.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.trackIndex);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // From 0, next twice goes to 2, and one step back gives 1.
        assertEquals(1, audio.trackIndex);
        menu(R.id.goto_current_track);
        // Go to current track starts the episode screen with the playing index in TRACK_INDEX.
        assertEquals(1, shadowOf(p).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        click(R.id.stop);
        assertTrue(audio.isStopped());

        SharedPreferences prefs = p.getSharedPreferences("com.ValraDex.SurahYusuf.SoundBoardActivity", 0);
        // Each tap moves the repeat indicator on: OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
        // a toast for each step.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals(p.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        assertEquals(p.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The options menu sets a mode directly and stores its name under REPEAT_MODE in the
        // screen's preferences file.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void theStreamingEpisodeStaysCurrentWhenTheListIsRecreatedOrReopened() {
        open();
        // Starts streaming the second row, index 1.
        select(1, 14);
        for (int round = 0; round < 2; round++) {
            managerBroadcasts.clear();
            // Round 0 recreates the same screen; round 1 destroys it and opens a new one from the
            // launcher.
            if (round == 0) {
                controller.recreate();
                p = controller.get();
                rv = (RecyclerView) p.findViewById(R.id.recycler);
            } else {
                controller.pause().stop().destroy();
                launch();
            }
            // Each new screen loads the saved playlist again, so the checks wait for that answer.
            host.until(() -> managerBroadcasts.contains("PLAYLIST_LOADED"));
            menu(R.id.goto_current_track);
            assertEquals(1, shadowOf(p).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
            // Row 1 still offers pause and stop, 16 and 17, so it is still shown as the playing
            // one.
            assertTrue(groups(1).contains("16, 17"));
        }
    }

    @Test
    public void aRefreshedFeedWithANewEpisodeOnTopKeepsTheStreamingEpisodeCurrent() throws Exception {
        open();
        AudioService audio = host.service(AudioService.class);
        select(1, 14);
        String feed = new String(Files.readAllBytes(Paths.get(getClass().getResource("/podcast_feed.xml").toURI())), "UTF-8");
        // The new item goes before the first one and shifts every episode down by one, so the
        // streaming episode moves from index 1 to 2.
        host.serve(p.getString(R.string.Podcast28958_feed_url), 200, "application/rss+xml", feed.replaceFirst("<item>",
                "<item><title>Ayat 112</title><enclosure url=\"http://podcast.example.test/ep0.mp3\" type=\"audio/mpeg\"/></item><item>").getBytes("UTF-8"));
        managerBroadcasts.clear();
        menu(R.id.refresh);
        host.until(() -> managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        menu(R.id.goto_current_track);
        // The current track follows the episode, not its old index.
        assertEquals(2, shadowOf(p).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        click(R.id.next);
        // Next from index 2 reaches index 3, which holds the episode that was at index 2 before
        // the refresh, EPISODES[2].
        assertEquals(TestHost.EPISODES[2], audio.getCurrentItem().url);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void everyControlShowsWholeOnA360dpScreen() {
        open();
        // At 360dp and xhdpi the decor view is 720 px wide.
        int screen = p.getWindow().getDecorView().getWidth();
        for (int id : new int[]{R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.stop, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View control = p.findViewById(id);
            int[] at = new int[2];
            control.getLocationOnScreen(at);
            int width = control.getWidth();
            // measure(0, 0) asks for the unconstrained size; a laid-out width below it would mean
            // the control is cut off.
            control.measure(0, 0);
            assertTrue(at[0] >= 0 && at[0] + width <= screen && width >= control.getMeasuredWidth());
        }
    }

    @Test
    public void withAnotherPlaylistInTheServicePrevAndNextMoveInTheListAndPlayStartsThere() {
        open();
        AudioService audio = host.service(AudioService.class);
        Playlist other = new Playlist();
        other.playlistId = "other";
        // An unrelated playlist in the service, so next and prev move this list's position instead
        // of the service's track.
        audio.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // Moving with the other playlist loaded leaves the service stopped.
        assertTrue(audio.isStopped());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Play then starts this list at the position reached, index 1.
        assertEquals(1, audio.trackIndex);
    }

    @Test
    public void theLongPressMenuStreamsPausesRewindsAndStopsTheTrack() {
        open();
        AudioService audio = host.service(AudioService.class);
        // An idle row offers only streaming.
        assertEquals("[14]", groups(0));
        select(0, 14);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals("Streaming", row(0, R.id.episode_status));
        // Three seconds of playback, after which the row offers pause, stop and rewind, and a
        // rewind has ground to take back.
        advance(3000);
        assertEquals("[16, 17, 18]", groups(0));
        select(0, 18);
        assertTrue(audio.getCurrentPosition() < 1000);
        select(0, 16);
        assertTrue(audio.isPaused());
        assertEquals("Paused", row(0, R.id.episode_status));
        select(0, 17);
        assertTrue(audio.isStopped());
        assertEquals("Stopped", row(0, R.id.episode_status));
        // streaming another episode stops the one before
        select(0, 14);
        select(1, 14);
        // Streaming row 1 stops row 0, which once more offers only streaming.
        assertEquals("Stopped", row(0, R.id.episode_status));
        assertEquals("[14]", groups(0));
    }

    @Test
    public void aDownloadOffersCancelThenPlayAndDeleteAndAStoredPositionOffersRewind() {
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService audio = host.service(AudioService.class);
        host.hold();
        cache.download(TestHost.EPISODES[0], false);
        host.until(() -> cache.getStatus(TestHost.EPISODES[0]) == CacheItem.Status.DOWNLOADING);
        // While the download is DOWNLOADING, row 0 offers only cancel, 13.
        assertEquals("[13]", groups(0));
        select(0, 13);
        host.open();
        host.until(() -> cache.getStatus(TestHost.EPISODES[0]) == CacheItem.Status.CANCELLED);

        cache.download(TestHost.EPISODES[1], false);
        host.until(() -> cache.isCachedFile(TestHost.EPISODES[1]));
        host.media(cache.getCachedPath(TestHost.EPISODES[1]), 60000);
        // A downloaded row offers playing from the cache and deleting, 15 and 19.
        assertEquals("[15, 19]", groups(1));
        select(1, 15);
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());
        select(1, 17);
        // The path is taken before the delete, while the cache still reports it.
        String path = cache.getCachedPath(TestHost.EPISODES[1]);
        select(1, 19);
        host.until(() -> !new File(path).exists());
        assertEquals(p.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        cache.setProgress(TestHost.EPISODES[2], 5000);
        // A stored position of 5000 ms makes rewind, 18, appear although the track is not playing;
        // rewinding resets the position to 0.
        assertTrue(groups(2).contains("18"));
        select(2, 18);
        assertEquals(0, cache.getProgress(TestHost.EPISODES[2]));
    }

    @Test
    public void cacheSyncResetsADownloadWhoseFileIsGoneAndShowsTheStreamingTrack() {
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(TestHost.EPISODES[0], false);
        cache.download(TestHost.EPISODES[1], false);
        host.until(() -> cache.isCachedFile(TestHost.EPISODES[0]) && cache.isCachedFile(TestHost.EPISODES[1]));
        // Only the first download loses its file; the second keeps its own.
        assertTrue(new File(cache.getCachedPath(TestHost.EPISODES[0])).delete());
        select(2, 14);
        // Restarting the screen runs a cache sync.
        controller.pause().stop().restart().resume();
        // The first sync shows the third row as Streaming and clears the cached flag of the
        // download whose file is gone.
        host.until(() -> "Streaming".equals(row(2, R.id.episode_status)) && !cache.isCachedFile(TestHost.EPISODES[0]));
        controller.pause().stop().restart().resume(); // the flag went first, the status goes on the next sync
        host.until(() -> cache.getStatus(TestHost.EPISODES[0]) == CacheItem.Status.NONE);
        // A download whose file is still there is left alone and shows Downloaded.
        assertTrue(cache.isCachedFile(TestHost.EPISODES[1]));
        assertEquals("Downloaded", row(1, R.id.episode_status));
    }

    @Test
    public void aCacheSyncUnderWayWhenTheScreenStopsFinishesOnTheServiceItStartedWith() throws Exception {
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(TestHost.EPISODES[2], false);
        host.until(() -> cache.isCachedFile(TestHost.EPISODES[2]));
        Playlist list = host.service(AudioService.class).getPlaylist();
        AudioItem first = list.getItem(0);
        // Lets the override below tell the sync's worker thread from the main thread.
        Thread main = Thread.currentThread();
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        // the sync's first track holds it in the loop until the screen has stopped
        list.items.set(0, new AudioItem(first.url, first.title, first.description, first.type) {
            @Override
            boolean isSameItem(AudioItem other) {
                // Only the first call off the main thread waits: arrived then reaches zero, so
                // later calls pass straight through, and the 10 s cap bounds the wait if release
                // never comes.
                if (Thread.currentThread() != main && arrived.getCount() > 0) {
                    arrived.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                        // go on at once
                    }
                }
                return super.isSameItem(other);
            }
        });
        // LOADED for audio_cache.dat is the broadcast that makes the screen sync with the cache.
        Intent loaded = new Intent("com.ValraDex.SurahYusuf.AudioCache.broadcast.LOADED").putExtra("com.ValraDex.SurahYusuf.extra.FILENAME", "audio_cache.dat");
        // two syncs: onStop cancels the latest, the one in the loop goes on
        LocalBroadcastManager.getInstance(p).sendBroadcast(loaded);
        LocalBroadcastManager.getInstance(p).sendBroadcast(loaded);
        // Delivers both broadcasts, which starts the syncs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        cache.setStatus(first.url, CacheItem.Status.DOWNLOADED); // no file behind it
        // The screen stops while its sync is still waiting in the loop.
        controller.pause().stop();
        release.countDown();
        // Released after the stop, the sync still resets the fileless entry to NONE through the
        // cache service it began with.
        host.until(() -> cache.getStatus(first.url) == CacheItem.Status.NONE);
        // The other download, whose file exists, stays cached.
        assertTrue(cache.isCachedFile(TestHost.EPISODES[2]));
        controller.destroy();
    }

    @Test
    public void cacheSyncShowsATrackPlayedFromTheCacheAsPlayingThenPaused() {
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.download(TestHost.EPISODES[0], false);
        host.until(() -> cache.isCachedFile(TestHost.EPISODES[0]));
        host.media(cache.getCachedPath(TestHost.EPISODES[0]), 60000);
        // Plays row 0 from the cached file.
        select(0, 15);
        controller.pause().stop().restart().resume();
        // After the restart's sync the row shows Playing; after a pause and another restart it
        // shows Paused.
        host.until(() -> "Playing".equals(row(0, R.id.episode_status)));
        click(R.id.pause);
        controller.pause().stop().restart().resume();
        host.until(() -> "Paused".equals(row(0, R.id.episode_status)));
    }

    @Test
    public void theScreenKeepsItsStateOnRecreationAndLetsGoOfItsServicesOnStop() {
        // Playback of the third episode is set to fail 500 ms in, and advance(1000) below passes
        // that point.
        host.media(TestHost.EPISODES[2], 60000).scheduleErrorAtOffset(500, 1, -1004);
        open();
        select(2, 14);
        advance(1000);
        String error = ((TextView) p.findViewById(R.id.track_title)).getText().toString();
        // The failure leaves error text in the track title.
        assertFalse(error.isEmpty());
        controller.recreate();
        p = controller.get();
        rv = (RecyclerView) p.findViewById(R.id.recycler);
        host.until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        // The same text must survive recreation.
        assertEquals(error, ((TextView) p.findViewById(R.id.track_title)).getText().toString());

        controller.pause().stop();
        host.idle();
        // After the stop, the screen holds no service bindings.
        assertTrue(shadowOf(host.app()).getBoundServiceConnections().isEmpty());
        // A manager broadcast arriving after the stop must not make the screen start any service.
        LocalBroadcastManager.getInstance(p).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_NOT_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host.app()).getNextStartedService());
        controller.destroy();
    }

    @Test
    public void thePreferencesItemOpensThePodcastPreferences() {
        open();
        menu(R.id.preferences);
        Intent started = shadowOf(p).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        // The opened preferences screen must contain the podcast_play_mode preference.
        assertTrue(Robolectric.buildActivity(PodcastPreferences.class, started).setup().get().findPreference("podcast_play_mode") != null);
    }
}
