/*
 * Exercises Audio230247_PlaylistManager as a started service by sending it the same intents the
 * podcast screen sends. It then reads back the local broadcasts the service answers with, the
 * status extra on each, and the static status and current playlist. Every request goes through
 * run, which starts the service and waits for a given number of new broadcasts, so each test step
 * sees only the answers to its own request. The static current playlist is shared between test and
 * service: tests set it before a save or an expand and read it after a load or an expand, and
 * listen clears it before each test. Expansion fetches a feed that the test host serves or holds,
 * while loads and saves use a file in the app's files directory.
 */
package com.ValraDex.SurahYusuf;

import static com.ValraDex.SurahYusuf.Audio230247_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Drives Audio230247_PlaylistManager with the intents Podcast28958 sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * KEY is the playlist id the manager reports in extra_PLAYLIST_ID and the id the player is
     * told to await. FEED is the address at which the tests serve or hold the feed that expansion
     * fetches.
     */
    private static final String FILE = "Podcast28958_playlist.json", KEY = "Podcast28958/podcast_playlist_7",
            FEED = "http://podcast.example.test/feed.xml";
    /**
     * Four items: three with an enclosure and a duration written in different forms, and a Notice
     * item with neither. The expanded playlist must leave the Notice item out, so 4 items give 3
     * tracks. The channel title gives each track's album, and the channel author gives its artist
     * where an item has no author of its own.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Surah Yusuf</title><itunes:author>Qari</itunes:author>"
            + item("Ayat 1-3", "Wed, 01 Jan 2025 10:00:00 +0000", "0:10:05", "<itunes:author>Guest</itunes:author>")
            + item("Ayat 4-6", "Thu, 02 Jan 2025 10:00:00 +0000", "125", "")
            + "<item><title>Notice</title></item>"
            + item("Ayat 7-9", "Fri, 03 Jan 2025 10:00:00 +0000", "1:00:00", "")
            + "</channel></rss>";
    private final TestHost host = new TestHost();
    private final Context app = host.app();
    /**
     * Records every manager outcome broadcast in arrival order; run and the cancel tests read it
     * by index, starting from the count seen before a request.
     */
    private final List<Intent> broadcasts = host.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
            BROADCAST_PLAYLIST_EXPANDED, BROADCAST_SAVED, BROADCAST_ERROR);

    /**
     * The enclosure name is derived from the title with spaces turned to underscores, so Ayat 1-3
     * gives Ayat_1-3.mp3; extra goes last, to give one item an author of its own.
     */
    private static String item(String title, String date, String duration, String extra) {
        return "<item><title>" + title + "</title><description>About " + title + "</description><pubDate>" + date
                + "</pubDate><enclosure url=\"http://podcast.example.test/" + title.replace(' ', '_')
                + ".mp3\" type=\"audio/mpeg\" length=\"1\"/><itunes:duration>" + duration + "</itunes:duration>"
                + extra + "</item>";
    }

    @Before
    public void listen() {
        // The current playlist is static and outlives each test, so it is cleared first; the save
        // and expand tests set their own.
        setCurrentPlaylist(null);
    }

    /** Starts the request as Podcast28958 does and returns the next count broadcasts. */
    private List<Intent> run(Intent request, int count) {
        // The count taken before the request marks where this request's answers begin, since
        // earlier answers stay in the list.
        int seen = broadcasts.size();
        app.startService(request);
        host.until(() -> broadcasts.size() >= seen + count);
        return broadcasts.subList(seen, seen + count);
    }

    private Intent send(String action, String filename) {
        // Every request names the manager class explicitly and carries the file name;
        // ACTION_CANCEL is sent with a null name.
        return new Intent(action, null, app, Audio230247_PlaylistManager.class).putExtra(extra_FILENAME, filename);
    }

    private Intent load(String filename, long maxAgeMillis) {
        return send(ACTION_LOAD, filename).putExtra(extra_MAX_AGE_MILLISECS, maxAgeMillis);
    }

    /** Asserts the one broadcast the request gives, with its status extra. */
    private void assertOutcome(Intent request, String action, PlaylistManagerStatus status) {
        Intent got = run(request, 1).get(0);
        assertEquals(action, got.getAction());
        assertEquals(status.name(), got.getStringExtra(extra_STATUS));
        // The static status read from the service must agree with the status extra of the
        // broadcast.
        assertEquals(status, status());
    }

    /**
     * Only the key and the episode screen's class name are set; everything else stays as the
     * builder leaves it.
     */
    private static Playlist playlist(Context app) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = KEY;
        builder.detailActivityClassName = "com.ValraDex.SurahYusuf.Podcast28958_Episode";
        return builder.build();
    }

    /** Podcast28958.expandPlaylist's request. */
    private Intent expand() {
        // The manager expands the current playlist, so one must be set before the request goes
        // out.
        setCurrentPlaylist(playlist(app));
        // Track files, titles, descriptions and types travel as resource ids. With
        // extra_SAVE_AFTER_EXPANDING the manager also saves to FILE, which gives a second
        // broadcast.
        return send(ACTION_EXPAND, FILE).putExtra(extra_FILES_RES_ID, R.array.Podcast28958_track_files)
                .putExtra(extra_TITLES_RES_ID, R.array.Podcast28958_track_titles)
                .putExtra(extra_DESCRIPTIONS_RES_ID, R.array.Podcast28958_track_descriptions)
                .putExtra(extra_TRACK_TYPES_RES_ID, R.array.Podcast28958_track_types)
                .putExtra(extra_SAVE_AFTER_EXPANDING, true);
    }

    private PlaylistManagerStatus status() {
        return getStatus(host.service(Audio230247_PlaylistManager.class));
    }

    @Test
    public void expandFetchesTheFeedInOrderHandsItToThePlayerAndSavesIt() throws Exception {
        host.serve(FEED, 200, "application/rss+xml", RSS.getBytes("UTF-8"));
        AudioService player = host.service(AudioService.class);
        // Setting the awaited id to KEY lets the assertSame below check that the expanded playlist
        // reaches the player itself.
        player.awaitedPlaylistId = KEY;
        // The resource arrays must count as expandable, or the expand request below would prove
        // nothing.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast28958_track_types, R.array.Podcast28958_track_files));
        // Expansion answers twice, EXPANDED then SAVED, in that order.
        List<Intent> got = run(expand(), 2);
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, got.get(0).getAction());
        assertEquals(KEY, got.get(0).getStringExtra(extra_PLAYLIST_ID));
        assertEquals(BROADCAST_SAVED, got.get(1).getAction());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, player.playlist);
        assertEquals(3, expanded.size());
        String[] titles = {"Ayat 1-3", "Ayat 4-6", "Ayat 7-9"};
        // Durations as parsed: 0:10:05 is 10*60+5 = 605 seconds, a bare 125 is read as seconds,
        // and 1:00:00 is 3600.
        int[] seconds = {605, 125, 3600};
        for (int i = 0; i < 3; i++) {
            AudioItem item = expanded.getItem(i);
            assertEquals(titles[i], item.title);
            assertEquals(seconds[i], item.duration);
            assertEquals("http://podcast.example.test/" + titles[i].replace(' ', '_') + ".mp3", item.url);
            assertTrue(item.isDownloadable());
            assertEquals("Surah Yusuf", item.album);
        }
        AudioItem first = expanded.getItem(0);
        // The first item's own author Guest wins over the channel's Qari, while the second item
        // has none and takes Qari.
        assertEquals(Arrays.asList("About Ayat 1-3", "Wed, 01 Jan 2025 10:00:00 +0000", "Guest", "Qari"),
                Arrays.asList(first.description, first.date, first.artist, expanded.getItem(1).artist));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeFetchedOrParsed() throws Exception {
        // No feed is served yet, so the fetch fails and the answer is ERROR_EXPANDING.
        assertOutcome(expand(), BROADCAST_ERROR, PlaylistManagerStatus.ERROR_EXPANDING);
        // An HTML page with a success code fails too, because its content is not a feed.
        host.serve(FEED, 200, "text/html", "<html><body>Moved</body></html>".getBytes("UTF-8"));
        assertOutcome(expand(), BROADCAST_ERROR, PlaylistManagerStatus.ERROR_EXPANDING);
        // Neither failure may leave a saved file, even though the request asks for a save after
        // expanding.
        assertTrue(!new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void aSavedPlaylistLoadsBackFreshAndEqual() {
        Playlist saved = playlist(app);
        saved.title = "Surah Yusuf";
        saved.author = "Qari";
        saved.date = "2025-01-01";
        saved.description = "Recitation";
        saved.notes = "Notes";
        saved.folder = "audio";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.order = Playlist.Order.SHUFFLE;
        AudioItem episode = new AudioItem("http://podcast.example.test/1.mp3", "One", "First", AudioItem.Type.AUDIO);
        episode.artist = "Qari";
        episode.album = "Surah Yusuf";
        episode.date = "Wed, 01 Jan 2025 10:00:00 +0000";
        episode.duration = 61;
        saved.items.add(episode);
        // The second track has a url with no scheme, no description and the LIVE_STREAM type, so
        // the round trip covers those cases too.
        saved.items.add(new AudioItem("ayah.mp3", "Two", null, AudioItem.Type.LIVE_STREAM));
        setCurrentPlaylist(saved);
        // Saving reads the static current playlist, which is then cleared so that the load below
        // must rebuild it from the file.
        assertEquals(BROADCAST_SAVED, run(send(ACTION_SAVE, FILE), 1).get(0).getAction());
        setCurrentPlaylist(null);
        AudioService player = host.service(AudioService.class);
        player.awaitedPlaylistId = KEY;

        // A one-day limit, 86400000 ms, on a file that was just written gives FRESH.
        Intent loaded = run(load(FILE, 86400000L), 1).get(0);
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals(KEY, loaded.getStringExtra(extra_PLAYLIST_ID));
        assertEquals(PlaylistManagerStatus.FRESH, status());
        Playlist back = getCurrentPlaylist();
        assertSame(back, player.playlist);
        // Playlist fields are compared as a list and each track as its parcel bytes, so every
        // field that writeToParcel writes must survive the file.
        assertEquals(fields(saved), fields(back));
        assertEquals(2, back.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(Arrays.equals(parcel(saved.getItem(i)), parcel(back.getItem(i))));
        }
    }

    private static List<Object> fields(Playlist p) {
        return Arrays.asList(p.playlistId, p.title, p.author, p.date, p.description, p.notes, p.folder,
                p.className, p.classNameHint, p.repeatMode, p.order);
    }

    /**
     * The marshalled bytes act as a field-by-field image of an item, which Arrays.equals can
     * compare.
     */
    private static byte[] parcel(AudioItem item) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        return parcel.marshall();
    }

    @Test
    public void loadRejectsStaleMissingUnreadableAndUnnamedFiles() throws Exception {
        setCurrentPlaylist(playlist(app));
        run(send(ACTION_SAVE, FILE), 1);
        File file = new File(app.getFilesDir(), FILE);
        // Backdating the file by two days, 2 * 86400000 ms, makes it older than the one-day limit
        // below, hence STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertOutcome(load(FILE, 86400000L), BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManagerStatus.STALE);
        // A limit of 0 loads the same stale file, so 0 turns the age check off.
        assertEquals(BROADCAST_PLAYLIST_LOADED, run(load(FILE, 0), 1).get(0).getAction());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Truncated JSON: the file exists but cannot be parsed, which gives ERROR_LOADING
            // rather than NOT_FOUND.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        assertOutcome(load(FILE, 0), BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManagerStatus.ERROR_LOADING);
        assertTrue(file.delete());
        assertOutcome(load(FILE, 0), BROADCAST_PLAYLIST_NOT_LOADED, PlaylistManagerStatus.NOT_FOUND);
        // An empty name is a request error and is answered with BROADCAST_ERROR instead of
        // PLAYLIST_NOT_LOADED.
        assertOutcome(load("", 0), BROADCAST_ERROR, PlaylistManagerStatus.ERROR_LOADING);
    }

    @Test
    public void saveRejectsANullPlaylistOrAnEmptyName() {
        // listen cleared the current playlist, so there is nothing to save and the request fails.
        assertOutcome(send(ACTION_SAVE, FILE), BROADCAST_ERROR, PlaylistManagerStatus.ERROR_SAVING);
        setCurrentPlaylist(playlist(app));
        assertOutcome(send(ACTION_SAVE, ""), BROADCAST_ERROR, PlaylistManagerStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        // The feed request is held: arrived opens once the manager's fetch reaches the server, and
        // release lets the response go.
        host.serveHeld(FEED, "application/rss+xml", RSS.getBytes("UTF-8"), arrived, release);
        int seen = broadcasts.size();
        try {
            app.startService(expand());
            host.idle();
            // The cancel is sent only after the fetch is known to be under way, so it meets a
            // running expansion.
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            app.startService(send(ACTION_CANCEL, null));
            host.idle();
        } finally {
            // Released in finally, so a failed assertion never leaves the held response waiting.
            release.countDown();
        }
        host.until(() -> broadcasts.size() > seen);
        assertEquals(BROADCAST_ERROR, broadcasts.get(seen).getAction());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING.name(), broadcasts.get(seen).getStringExtra(extra_STATUS));
        // The cancelled expansion added no track, so index 0 of the current playlist gives null.
        assertNull(getCurrentPlaylist().getItem(0));
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        // A named pipe holds the load in its first read until the test writes to it.
        File pipe = new File(app.getFilesDir(), FILE);
        // Needs the mkfifo program on the test host; exit code 0 means the pipe exists under the
        // playlist file's name.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        app.startService(load(FILE, 0));
        // LOADING shows while the load waits on the pipe, and that is when the cancel has to
        // arrive.
        host.until(() -> status() == PlaylistManagerStatus.LOADING);
        app.startService(send(ACTION_CANCEL, null));
        host.idle();
        // Counted after the cancel, so the first new broadcast is the load's answer once it gets
        // data.
        int seen = broadcasts.size();
        // Writing a lone brace ends the wait; the brace is not valid JSON either way, so a
        // CANCELLED_LOADING status shows that the cancel, not the content, decided the outcome.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{".getBytes("UTF-8"));
        } catch (IOException brokenPipe) {
            // the load had stopped reading already
        }
        host.until(() -> broadcasts.size() > seen);
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING.name(), broadcasts.get(seen).getStringExtra(extra_STATUS));
    }
}
