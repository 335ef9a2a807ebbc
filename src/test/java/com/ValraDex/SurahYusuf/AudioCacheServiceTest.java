/*
 * Robolectric tests that drive AudioCacheService through start intents and direct calls. They
 * check the local broadcasts, statuses, files on disk and saved cache files. A TestHost supplies
 * the application, the served HTTP responses and the waiting. newProcess registers one receiver
 * that records every broadcast, and each test calls connect before it uses acs. The cache maps are
 * static, so setUp clears them and tearDown destroys the service, and no test sees another's
 * state.
 */
package com.ValraDex.SurahYusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The audio cache driven as Podcast28958 drives it: START and bind, DOWNLOAD, DELETE, cancel. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix shared by every action and extra name the service uses.
     */
    private static final String C = "com.ValraDex.SurahYusuf.";
    private static final String URL = "http://audio.test/podcast/ep1.mp3";
    /**
     * Every broadcast received, in order; the helpers below search this list.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Only the STATUS_CHANGE values for URL, in order, so a test can assert the exact sequence.
     */
    private final List<String> statuses = new ArrayList<>();
    private TestHost host;
    private Application app;
    private AudioCacheService acs;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if (intent.getAction().endsWith("STATUS_CHANGE") && URL.equals(intent.getStringExtra(C + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(C + "extra.STATUS"));
            }
        }
    };

    @Before
    public void setUp() {
        newProcess();
    }

    /** The cache maps are static: a fresh process has none, and fresh service instances. */
    private void newProcess() {
        // putCache with null drops both static maps, so no map from an earlier test stays in
        // memory.
        for (String file : new String[]{"audio_cache.dat", "Podcast28958_cache.dat"}) {
            AudioCacheService.putCache(file, null);
        }
        host = new TestHost();
        app = host.app();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(C + "AudioCache.broadcast." + name);
        }
        filter.addAction(C + "FileDownloader.broadcast.PROGRESS");
        // An intent matches only if the filter lists all of its categories, so broadcasts that
        // carry CATEGORY_DEFAULT are received only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test: the test's receivers leave it, as at a process end. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.service(AudioCacheService.class).onDestroy();
    }

    /** P:1839 starts and binds the service; on connecting, P:252-257 picks and merges the cache files. */
    private AudioCacheService connect() {
        Intent start = new Intent(C + "AudioCache.action.START", null, app, AudioCacheService.class);
        app.startService(start);
        host.bindable(AudioCacheService.class, start.getAction());
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                acs = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                // The current file is set before the merge, so the merged podcast entries land in
                // audio_cache.dat, as the merge test checks.
                acs.setCurrentFile("audio_cache.dat");
                acs.loadAndMerge("Podcast28958_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 65);
        // acs is set in the connection callback, so connect returns only after the binder has
        // handed over the service.
        host.until(() -> acs != null);
        return acs;
    }

    private Intent broadcast(String name, String extra, String value) {
        for (Intent intent : received) {
            // Returns the first match only; value must not be null, since equals is called on it.
            if (intent.getAction().equals(C + name) && value.equals(intent.getStringExtra(C + "extra." + extra))) {
                return intent;
            }
        }
        return null;
    }

    private int count(String name) {
        int count = 0;
        for (Intent intent : received) {
            count += intent.getAction().equals(C + name) ? 1 : 0;
        }
        return count;
    }

    private void download(String url, PendingIntent autoplay) {
        Intent intent = new Intent(C + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(C + "extra.FROM_URI", url);
        // AUTOPLAY is true exactly when a PendingIntent is given; the test expects the service to
        // launch it after the download.
        intent.putExtra(C + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(C + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(intent);
    }

    @Test
    public void downloadRunsToDiskSavesTheCacheAndAutoplays() throws Exception {
        connect();
        host.serve(URL, 200, "audio/mpeg", new byte[100000]);
        PendingIntent play = PendingIntent.getActivity(app, 1, new Intent(app, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        download(URL, play);
        // The wait ends on the SAVED broadcast for audio_cache.dat, and all the asserts below run
        // after it.
        host.until(() -> broadcast("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat") != null);

        // A fresh download passes through exactly these three states, with none between them.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
        Intent progress = broadcast("FileDownloader.broadcast.PROGRESS", "FROM_URI", URL);
        assertTrue(progress.getLongExtra(C + "extra.PROGRESS_BYTES", 0) > 0);
        assertEquals(100000, progress.getLongExtra(C + "extra.TOTAL_BYTES", 0));
        // The path broadcast with DOWNLOADED is the one the cache records, and the file there
        // holds all 100000 bytes.
        assertEquals(acs.getCachedPath(URL), broadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", URL).getStringExtra(C + "extra.TO_PATH"));
        assertEquals(100000, new File(acs.getCachedPath(URL)).length());
        assertTrue(acs.isCachedFile(URL));
        // Reading the file back from disk shows the entry was saved, not just held in memory.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCachedFile(URL));
        // The service leaves the foreground after the download, and the autoplay intent has
        // started MainActivity.
        assertTrue(shadowOf(acs).isForegroundStopped());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second request for a cached URL only reports ALREADY_IN_CACHE and leaves the status
        // READY.
        download(URL, null);
        host.until(() -> broadcast("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", URL) != null);
        assertEquals(CacheItem.Status.READY, acs.getStatus(URL));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cancelDropsThePartialFileAndFailuresReportTheirMessage() {
        connect();
        host.serve(URL, 200, "audio/mpeg", new byte[200000]);
        // host.hold before the download keeps it running after its first progress, so the cancel
        // lands mid-transfer while one partial file is in the folder.
        host.hold();
        download(URL, null);
        host.until(() -> broadcast("FileDownloader.broadcast.PROGRESS", "FROM_URI", URL) != null);
        File folder = new File(acs.getAudioCacheDir());
        assertEquals(1, folder.list().length);
        acs.cancelDownload(URL); // P:1629
        host.idle();
        // Once the cancel is processed the transfer is let go on; status CANCELLED and an empty
        // folder show the partial file was deleted.
        host.open();
        host.until(() -> acs.getStatus(URL) == CacheItem.Status.CANCELLED);
        assertEquals(0, folder.list().length);

        String failing = "http://audio.test/missing.mp3";
        // A 500 response ends in ERROR status, with a message naming the code.
        host.serve(failing, 500, "text/plain", new byte[0]);
        download(failing, null);
        host.until(() -> broadcast("AudioCache.broadcast.ERROR", "FILE", failing) != null);
        assertTrue(broadcast("AudioCache.broadcast.ERROR", "FILE", failing).getStringExtra(C + "extra.ERROR_MESSAGE").contains("500"));
        assertEquals(CacheItem.Status.ERROR, acs.getStatus(failing));

        String page = "http://audio.test/login.html";
        // A 200 response that is an HTML page is refused too: the message names its content type,
        // and no file is kept.
        host.serve(page, 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        download(page, null);
        host.until(() -> broadcast("AudioCache.broadcast.ERROR", "FILE", page) != null);
        assertTrue(broadcast("AudioCache.broadcast.ERROR", "FILE", page).getStringExtra(C + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(0, folder.list().length);
    }

    @Test
    public void deleteRemovesTheFileOrResetsAMissingOne() {
        connect();
        String other = "http://audio.test/ep2.mp3";
        host.serve(URL, 200, "audio/mpeg", new byte[1000]);
        host.serve(other, 200, "audio/mpeg", new byte[1000]);
        download(URL, null);
        download(other, null);
        // Both episodes are downloaded first, so each deletion path has a cached file to work on.
        host.until(() -> acs.isCachedFile(URL) && acs.isCachedFile(other));
        File file = new File(acs.getCachedPath(URL));

        Intent delete = new Intent(C + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        app.startService(delete.putExtra(C + "extra.FROM_URI", URL)); // P:1686
        host.until(() -> broadcast("AudioCache.broadcast.DELETED", "FROM_URI", URL) != null);
        // The DELETE action removes the file, drops the cached mark and returns the status to
        // READY.
        assertFalse(file.exists());
        assertFalse(acs.isCachedFile(URL));
        assertEquals(CacheItem.Status.READY, acs.getStatus(URL));

        // Here the file is gone before deleteAudio runs: the call still returns true and resets
        // the entry, but no DELETED broadcast is sent.
        assertTrue(new File(acs.getCachedPath(other)).delete());
        assertTrue(acs.deleteAudio(other));
        host.idle();
        assertFalse(acs.isCachedFile(other));
        assertEquals(CacheItem.Status.READY, acs.getStatus(other));
        assertNull(broadcast("AudioCache.broadcast.DELETED", "FROM_URI", other));
    }

    @Test
    public void savedFilesLoadBackAndThePodcastFileIsMergedOnce() {
        // an earlier run kept this podcast's entries in a file of its own, and the shared ones in audio_cache.dat
        AudioCacheService first = host.service(AudioCacheService.class);
        String shared = "http://audio.test/ep2.mp3";
        String[] files = {"Podcast28958_cache.dat", "audio_cache.dat"};
        String[] keys = {URL, shared};
        CacheItem.Status[] kept = {CacheItem.Status.STOPPED, CacheItem.Status.PAUSED};
        for (int i = 0; i < 2; i++) {
            first.setCurrentFile(files[i]);
            int errors = i + 1; // the file is not there yet: its load fails
            // The count is cumulative: 1 after the first switch and 2 after the second.
            host.until(() -> count("AudioCache.broadcast.ERROR") == errors);
            // Progress 4000 + 3000 * i gives 4000 for URL in the podcast file and 7000 for shared
            // in audio_cache.dat.
            first.setProgress(keys[i], 4000 + 3000 * i);
            first.setStatus(keys[i], kept[i]);
            // SAVE_CACHE writes the current file, and the wait matches that file's name.
            app.startService(new Intent(C + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
            String file = files[i];
            host.until(() -> broadcast("AudioCache.broadcast.SAVED", "FILENAME", file) != null);
        }
        first.onDestroy();

        // A fresh process, with the static maps cleared and a new host and receiver, so all state
        // must come from the two files.
        newProcess();
        connect();
        // The podcast file is loaded, merged and then deleted, and the entries from both files
        // keep their status and progress.
        host.until(() -> broadcast("AudioCache.broadcast.LOADED", "FILENAME", "Podcast28958_cache.dat") != null
                && !app.getFileStreamPath("Podcast28958_cache.dat").exists());
        assertEquals(CacheItem.Status.PAUSED, acs.getStatus(shared));
        assertEquals(7000, acs.getProgress(shared));
        assertEquals(CacheItem.Status.STOPPED, acs.getStatus(URL));
        assertEquals(4000, acs.getProgress(URL));
        // A second merge finds no file and starts no service, so the merge happens only once.
        acs.loadAndMerge("Podcast28958_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aPositionMovedAloneIsSavedWhenAScreenStops() throws Exception {
        connect();
        acs.setStatus(URL, CacheItem.Status.PAUSED);
        AudioCacheService.requestSave(app, acs); // a screen's onStop, PE:1879
        host.until(() -> count("AudioCache.broadcast.SAVED") == 1);
        Thread.sleep(2); // changes and saves are told apart by their millisecond
        acs.setProgress(URL, 9000); // a drag of the paused episode's seek bar, PE:816
        AudioCacheService.requestSave(app, acs);
        host.until(() -> count("AudioCache.broadcast.SAVED") == 2);
        // The saved file holds the later position, so the second save was not skipped as
        // unchanged.
        assertEquals(9000, AudioCacheLoader.read(app, "audio_cache.dat").getProgress(URL));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        connect();
        host.serve(URL, 200, "audio/mpeg", new byte[1000]);
        host.hold();
        // The download is held while the current file switches to other_cache.dat, and that switch
        // first saves audio_cache.dat.
        acs.startDownload(URL, false, false, null);
        acs.setCurrentFile("other_cache.dat");
        host.until(() -> broadcast("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat") != null);
        host.open();
        host.until(() -> broadcast("AudioCache.broadcast.DOWNLOADED", "FROM_URI", URL) != null);
        // The finished download is recorded in the file that was current when it started, not in
        // the in-memory map of the new current file.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isCachedFile(URL));
        assertFalse(acs.isCachedFile(URL));
    }

    @Test
    public void withoutConnectivityADownloadIsRefusedAndTheStatusKept() {
        connect();
        acs.setStatus(URL, CacheItem.Status.STOPPED);
        // With no active network the download is refused at once: it returns false, keeps STOPPED
        // and posts no foreground notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(acs.download(URL, true)); // PE:1108
        assertEquals(CacheItem.Status.STOPPED, acs.getStatus(URL));
        assertNull(shadowOf(acs).getLastForegroundNotification());
    }

    @Test
    public void pastCapacityTheOldestEntryNotDownloadedGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each removed key and its didDelete flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, didDelete) -> deleted.add(key + " " + didDelete));
        File partial = File.createTempFile("partial", ".mp3");
        // downloaded is persistent and partial has a file, so when new makes a third entry, the
        // oldest non-persistent entry, partial, is removed along with its file.
        map.setPersistent("downloaded", true);
        map.setPath("partial", partial.getPath());
        map.setStatus("new", CacheItem.Status.QUEUED);
        assertEquals("[partial true]", deleted.toString());
        assertFalse(partial.exists());
        assertTrue(map.contains("downloaded") && map.contains("new") && !map.contains("partial"));
    }
}
