/*
 * Robolectric tests that bind AudioService the way the podcast screens do, then drive it with
 * PLAY, PAUSE, STOP, next and previous intents, checking both the broadcasts it sends and its own
 * state. Setup binds and takes the service instance from the binder, hands it a three-episode
 * playlist and attaches. Each episode is registered with host as 10000 ms of media, so advance()
 * can move playback through virtual time to fire position updates and track completion. send()
 * clears the recorded broadcasts, starts the service and idles, so assertions see only the
 * broadcasts that one intent caused.
 */
package com.ValraDex.SurahYusuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService with the intents and the binding of the podcast screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * C is the prefix shared by every action, extra and broadcast name used here. EP followed by
     * an index and ".mp3" gives each episode's URL.
     */
    private static final String C = "com.ValraDex.SurahYusuf.", EP = "http://podcast.example.test/ep";
    private final TestHost host = new TestHost();
    private final Context app = host.app();
    /**
     * Collects every intent of these five broadcast actions in arrival order. send() and several
     * tests clear it so each check covers a known window.
     */
    private final List<Intent> broadcasts = host.record(C + "broadcast.STATE_CHANGED", C + "broadcast.POSITION_CHANGED",
            C + "broadcast.TRACK_CHANGED", C + "broadcast.NOW_PLAYING_TEXT_CHANGED", C + "broadcast.ERROR");
    private final Playlist playlist = new Playlist();
    /**
     * Set by the ServiceConnection callback while bindWithPlaylist idles. It stays null until
     * then.
     */
    private AudioService service;

    @Before
    public void bindWithPlaylist() {
        // The PLAY intents pass this same id. The last test clears the service's playlist to show
        // what happens when the service does not already hold it.
        playlist.playlistId = "Podcast28958/podcast_playlist_7";
        for (int i = 0; i < 3; i++) {
            playlist.items.add(new AudioItem(EP + i + ".mp3", "Episode " + i, null, AudioItem.Type.AUDIO));
            host.media(EP + i + ".mp3", 10000);
        }
        // As the screens' onStart does: bind with START, then hand over the playlist.
        host.bindable(AudioService.class, C + "audio.action.START");
        app.bindService(new Intent(C + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast assumes the service returns a ServiceBinder whose serviceRef points
                // back at the service instance.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The binding completes only when the looper runs. Without this idle, service would still
        // be null on the next line.
        host.idle();
        service.setPlaylist(playlist);
        // Matches the PLAYER_TYPE extra sent by playIntent. The first test expects 2 to come back
        // on the Playing broadcast.
        service.playerType = 2;
        service.setAttached(true);
    }

    @After
    public void forgetCache() {
        // The cache is held statically under this key, so clearing it keeps the cached episode in
        // the first test from affecting the others.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Podcast28958.createPlayIntent's shape. */
    private Intent playIntent(String playlistId, int track) {
        Intent intent = new Intent(C + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(C + "extra.TRACK_INDEX", track);
        intent.putExtra(C + "extra.PLAYER_TYPE", 2);
        intent.putExtra(C + "extra.PLAYLIST_ID", playlistId);
        intent.putExtra(C + "extra.PLAYLIST_MANAGER_PREFIX", Audio230247_PlaylistManager.getPrefix());
        intent.putExtra(C + "extra.TITLE", "Surah Yusuf");
        // The pending intent names the playlist file the service loads when it lacks the requested
        // playlist. playOfAPlaylistItDoesNotHoldLoadsItThenPlays writes exactly this file.
        intent.putExtra(C + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio230247_PlaylistManager.createLoadIntent(app, "Podcast28958_playlist.json"), 0));
        return intent;
    }

    private void send(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        host.idle();
    }

    private void send(String action) {
        send(new Intent(action, null, app, AudioService.class));
    }

    private void advance(int ms) {
        // Moves the main looper's clock forward so timed playback work, such as position ticks and
        // completion, runs. host.idle then drains whatever that work queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    /**
     * Returns, in order, the named extra of each recorded broadcast with the given short action.
     * String.valueOf turns a missing extra into "null". For example, after playing track 1,
     * extras("STATE_CHANGED", "STATE") prints as "[Preparing, Playing]".
     */
    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((C + "broadcast." + broadcast).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(C + "extra." + extra)));
            }
        }
        return values;
    }

    @Test
    public void playStreamsAnUncachedEpisodeAndPlaysACachedOneFromItsFile() {
        send(playIntent(playlist.playlistId, 1));
        assertEquals("[Preparing, Playing]", extras("STATE_CHANGED", "STATE").toString());
        Intent playing = broadcasts.get(broadcasts.size() - 1);
        // Walks back from the newest broadcast to the latest STATE_CHANGED, which is the Playing
        // one carrying CURRENT_ITEM and PLAYER_TYPE.
        for (int i = broadcasts.size() - 1; !(C + "broadcast.STATE_CHANGED").equals(playing.getAction()); i--) {
            playing = broadcasts.get(i);
        }
        assertEquals(EP + "1.mp3", ((AudioItem) playing.getParcelableExtra(C + "extra.CURRENT_ITEM")).url);
        assertEquals(2, playing.getIntExtra(C + "extra.PLAYER_TYPE", 0));
        assertTrue(service.isStreaming() && !service.isPlayingFromCache());
        assertEquals(1, service.trackIndex);
        assertSame(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals("Episode 1", service.getNowPlayingText());

        broadcasts.clear();
        advance(2500);
        // Within 2500 ms of streaming, exactly two position broadcasts are expected, each naming
        // the streamed URL as FILE.
        assertEquals("[" + EP + "1.mp3, " + EP + "1.mp3]", extras("POSITION_CHANGED", "FILE").toString());
        assertTrue(service.getCurrentPosition() >= 2000);

        // The episode downloaded into the audio cache plays from its file.
        String path = new File(app.getFilesDir(), "ep2.mp3").getPath();
        host.media(path, 10000);
        // The cache maps episode 2's URL to a local file, itself registered as 10000 ms of media,
        // and marks that entry persistent. With the cache published, PLAY of track 2 reads the
        // file instead of streaming.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(EP + "2.mp3", path);
        cache.setPersistent(EP + "2.mp3", true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        send(playIntent(playlist.playlistId, 2));
        assertTrue(service.isPlayingFromCache() && !service.isStreaming() && service.isPlaying());
    }

    @Test
    public void pausePlayResumesStopResetsAndSeekMoves() {
        send(playIntent(playlist.playlistId, 0));
        advance(3000);
        send(C + "audio.action.PAUSE");
        assertEquals("[Paused]", extras("STATE_CHANGED", "STATE").toString());
        int paused = service.getCurrentPosition();
        advance(3000);
        // Three more seconds pass while paused, yet the position must stay frozen.
        assertEquals(paused, service.getCurrentPosition());

        // The episode screen's PLAY carries the seek bar's position.
        Intent play = new Intent(C + "audio.action.PLAY", null, app, AudioService.class);
        // SEEK_TO resumes at the paused position. Only Playing is broadcast, with no Preparing,
        // because the player is already prepared.
        play.putExtra(C + "extra.TRACK_INDEX", 0).putExtra(C + "extra.PLAYER_TYPE", 2).putExtra(C + "extra.SEEK_TO", paused);
        send(play);
        assertEquals("[Playing]", extras("STATE_CHANGED", "STATE").toString());
        advance(1000);
        assertTrue(service.getCurrentPosition() > paused);

        service.seekTo(8000);
        host.idle();
        assertEquals(8000, service.getCurrentPosition());

        send(C + "audio.action.STOP");
        assertEquals("[Stopped]", extras("STATE_CHANGED", "STATE").toString());
        // After STOP the position reads -1, nothing is prepared or active, and the now-playing
        // text falls back to the no_track string.
        assertEquals(-1, service.getCurrentPosition());
        assertFalse(service.isPrepared() || service.isActive());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // A new PLAY of the stopped track starts it over.
        send(playIntent(playlist.playlistId, 0));
        assertTrue(service.isPlaying() && service.getCurrentPosition() < 1000);
    }

    @Test
    public void nextPreviousAndCompletionFollowThePlaylist() {
        // Starting on the last track shows wrap-around: next goes from 2 to 0, then previous goes
        // from 0 back to 2.
        send(playIntent(playlist.playlistId, 2));
        send(service.getNextAction());
        assertEquals("[0]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        send(service.getPreviousAction());
        assertEquals("[2]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        broadcasts.clear();
        // 10500 ms outlasts the 10000 ms track, so track 2 completes and ALL_TRACKS wraps to 0.
        advance(10500);
        assertEquals("[0]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        // With ONE_TRACK the completed track 0 restarts, which is still reported as a
        // TRACK_CHANGED to 0.
        advance(10500);
        assertEquals("[0]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        broadcasts.clear();
        // With OFF, completion moves 0 to 1, then 1 to 2. Broadcasts are not cleared between these
        // advances, so they accumulate to [1, 2]. When track 2 ends, the service stops without
        // wrapping, and the playlist index stays at 2.
        advance(10500);
        assertEquals("[1]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        advance(10500);
        advance(10500);
        assertEquals("[1, 2]", extras("TRACK_CHANGED", "TRACK_INDEX").toString());
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aMediaErrorOrAnUnplayableSourceReportsAndStops() {
        // The error is scheduled 1000 ms into playback, so the service first reaches Playing and
        // then goes to Stopped when advance(1500) passes that offset.
        host.media(EP + "0.mp3", 10000).scheduleErrorAtOffset(1000, 1, -1004);
        send(playIntent(playlist.playlistId, 0));
        advance(1500);
        assertEquals("[Preparing, Playing, Stopped]", extras("STATE_CHANGED", "STATE").toString());
        assertEquals(1, extras("ERROR", "ERROR_MESSAGE").size());
        assertFalse(extras("ERROR", "ERROR_MESSAGE").get(0).isEmpty());
        assertTrue(service.isStopped() && !service.isPrepared());

        // This fourth item has no registered media, so PLAY of index 3 cannot start. Because
        // send() cleared the list, the single ERROR counted comes from this play alone.
        playlist.items.add(new AudioItem(EP + "unknown.mp3", null, null, AudioItem.Type.AUDIO));
        send(playIntent(playlist.playlistId, 3));
        assertEquals(1, extras("ERROR", "ERROR_MESSAGE").size());
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAPlaylistItDoesNotHoldLoadsItThenPlays() throws Exception {
        // Saves the playlist into the file the load intent names, then drops it from the service
        // so PLAY has to load it first.
        new Playlist.FileHandler(playlist).write(app, "Podcast28958_playlist.json");
        service.setPlaylist(null);
        send(playIntent(playlist.playlistId, 1));
        // Polls until playback starts, since loading the playlist does not finish within the
        // single idle in send().
        host.until(() -> service.isPlaying());
        assertEquals(playlist.playlistId, service.getPlaylist().playlistId);
        assertEquals(EP + "1.mp3", service.getCurrentItem().url);
    }
}
