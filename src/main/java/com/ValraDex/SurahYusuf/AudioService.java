/*
 * Handles control actions in onStartCommand and sets up one MediaPlayer per track in play,
 * choosing the data source by the item's kind. The player's callbacks then move playback on:
 * onPrepared starts at the saved position, onCompletion follows the repeat mode, and onError
 * stops. Every state change goes through setState, which mirrors it into the audio cache map and
 * the playlist, broadcasts it, and starts the position ticker. The static running reference lets
 * the playlist manager's thread hand a playlist to the live instance, with play posted back to the
 * main thread.
 */
package com.ValraDex.SurahYusuf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. The podcast screens start it with the audio actions and bind it to hand
 * it their playlist; it plays the playlist's items with a MediaPlayer and reports through local
 * broadcasts. A remote item plays from the audio cache's file when the cache holds it, else it
 * streams. A PLAY for a playlist it does not hold fires the PLAYLIST_LOAD_INTENT and plays once
 * Audio230247_PlaylistManager hands that playlist over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /** The exact names are read back with valueOf from the STATE extra. */
    public enum PlaybackState {Playing, Paused, Stopped, Preparing}

    private static final String PREFIX = "com.ValraDex.SurahYusuf.";
    static final String ACTION_START = PREFIX + "audio.action.START", ACTION_PLAY = PREFIX + "audio.action.PLAY",
            ACTION_PAUSE = PREFIX + "audio.action.PAUSE", ACTION_STOP = PREFIX + "audio.action.STOP",
            ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS", ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX", EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE",
            EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO", EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT", EXTRA_STATE = PREFIX + "extra.STATE",
            EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM", EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION",
            EXTRA_FILE = PREFIX + "extra.FILE", EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED",
            BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The audio cache file whose map tells which remote items are downloaded. */
    static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Cleared in onDestroy only when it still points here, so an older instance's teardown cannot
     * clear a newer one; read from other threads, hence volatile.
     */
    private static volatile AudioService running;
    /** The id of the playlist this service waits for from the playlist manager, or null. */
    volatile String awaitedPlaylistId;
    /**
     * Track and seek of the PLAY request that waits for its playlist, used when handOver posts
     * play.
     */
    private int awaitedTrack, awaitedSeek;
    volatile Playlist playlist;
    /** Set by the screens (2 for the podcast screens) and sent back with STATE_CHANGED. */
    int playerType;
    /** The playlist index of the track in the player, or -1. */
    int trackIndex = -1;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem current = AudioItem.empty();
    private MediaPlayer player;
    /**
     * All are reset together in release; streaming and fromCache are set only on the remote-source
     * branch of play.
     */
    private boolean prepared, attached, streaming, fromCache;
    /** Where to start once prepared, in ms. */
    private int startAt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules only while Playing, so after a pause or stop the next run sends nothing and
     * ends; release also removes it.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** Called on the playlist manager's worker thread. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called on the playlist manager's worker thread with the expanded playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Ignored unless the id equals the awaited one. Because awaitedPlaylistId is cleared, only the
     * first matching call plays, and a later loaded or expanded copy with the same id is not
     * handed over.
     */
    private static void handOver(Playlist ready) {
        final AudioService service = running;
        if (service != null && ready != null && ready.playlistId != null
                && ready.playlistId.equals(service.awaitedPlaylistId)) {
            service.playlist = ready;
            service.awaitedPlaylistId = null;
            // play drives the MediaPlayer and the handler, so it runs on the main thread, not the
            // caller's.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.play(service.awaitedTrack, service.awaitedSeek);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without a TRACK_INDEX extra, the track already in the player is used.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
            if (index == -1) {
                // no current track yet: the playlist's first episode
                index = 0;
            }
            // -1 means no seek: play starts from the beginning, and resume keeps the current
            // position.
            int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is fired only when the request has both an id and a load intent and the held
            // playlist differs; the track and seek wait for handOver. A cancelled PendingIntent
            // ends the wait, and nothing plays.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                awaitedTrack = index;
                awaitedSeek = seek;
                awaitedPlaylistId = playlistId;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                }
            } else if (state != PlaybackState.Stopped && index == trackIndex && playlist != null
                    && current.isSameItem(playlist.getItem(index))) {
                resume(seek);
            } else {
                play(index, seek);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // During Preparing the pause request is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null && playlist.size() > 0) {
            // The playlist's index is set to the track in the player first, so the step starts
            // from it; the index it reaches is played from the start.
            playlist.setCurrentIndex(trackIndex);
            if (ACTION_NEXT.equals(action)) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
            } else {
                playlist.previous();
            }
            play(playlist.getCurrentIndex(), 0);
        }
        return START_NOT_STICKY;
    }

    /** Plays the playlist's item at index from seek ms (from the start when negative). */
    private void play(int index, int seek) {
        // Only the player is released; state is left as it was, so the outgoing track can still be
        // marked STOPPED below.
        release();
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        trackIndex = index;
        playlist.setCurrentIndex(index);
        // Only a different track that was active is marked STOPPED; replaying the same url leaves
        // its status to the coming setState calls.
        if (state != PlaybackState.Stopped && !item.isSameItem(current)) {
            setCacheStatus(current, CacheItem.Status.STOPPED);
        }
        current = item;
        startAt = seek;
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "pod" and url "ep1.mp3" open the asset "pod/ep1.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (item.isResource()) {
                player.setDataSource(this, Uri.parse(item.url));
            } else if (item.isLocalFile()) {
                player.setDataSource(item.url.startsWith("/") ? item.url : Uri.parse(item.url).getPath());
            } else {
                // Every remaining url comes here. It plays from the cached file when the
                // CACHE_FILE map marks it a finished download, and from the url otherwise,
                // including when that map is not registered.
                AudioCacheMap cache = AudioCacheService.getCacheFor(CACHE_FILE);
                fromCache = cache != null && cache.isCachedFile(item.url);
                streaming = !fromCache;
                player.setDataSource(fromCache ? cache.getCachedPath(item.url) : item.url);
            }
            // setState writes no cache status for Preparing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** Goes on with the paused or playing track, from seek ms when not negative. */
    private void resume(int seek) {
        if (seek >= 0) {
            seekTo(seek);
        }
        // A Playing or Preparing track only takes the seek.
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state; a screen still bound keeps the service alive.
        stopSelf();
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = streaming = fromCache = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A startAt of 0 or -1 starts from the beginning without any seek call.
        if (startAt > 0) {
            mp.seekTo(startAt);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the playlist's repeat mode says, in the playlist's order. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example with repeat OFF and five tracks: finishing index 4 stops, and finishing index 2
        // plays whatever index the playlist's next step reaches. ONE_TRACK replays the same index
        // from 0.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(trackIndex, 0);
        } else if (playlist.repeatMode == Playlist.RepeatMode.OFF && trackIndex >= playlist.size() - 1) {
            stop();
        } else {
            playlist.setCurrentIndex(trackIndex);
            playlist.next(Playlist.AdvanceMode.MANUAL);
            play(playlist.getCurrentIndex(), 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playback, what, extra)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        // No cache status is written for Preparing, or for Stopped when already stopped. Playing
        // maps to STREAMING or PLAYING by source, Paused to PAUSED and Stopped to STOPPED.
        if (newState != PlaybackState.Preparing && (newState != PlaybackState.Stopped || state != PlaybackState.Stopped)) {
            setCacheStatus(current, newState == PlaybackState.Playing ? (streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING)
                    : newState == PlaybackState.Paused ? CacheItem.Status.PAUSED : CacheItem.Status.STOPPED);
        }
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, current));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        if (newState == PlaybackState.Playing) {
            // Each move to Playing posts the ticker, which sends the position at once and then
            // every second.
            handler.post(positionTicker);
        }
    }

    /** Writes a remote item's play status into the audio cache map, where the screens read it. */
    private void setCacheStatus(AudioItem item, CacheItem.Status status) {
        AudioCacheMap cache = AudioCacheService.getCacheFor(CACHE_FILE);
        // Only http or https items get cache entries; nothing is written when no map is
        // registered.
        if (cache != null && item.isRemote()) {
            cache.setStatus(item.url, status);
        }
    }

    private void broadcastPosition(int position) {
        // EXTRA_FILE tells receivers which track the position belongs to.
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position)
                .putExtra(EXTRA_FILE, current.url));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A screen shows this playlist; the service counts as active only then. */
    public void setAttached(boolean attached) {
        this.attached = attached;
    }

    public boolean isActive() {
        return attached && state != PlaybackState.Stopped;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.Order getOrder() {
        return playlist != null ? playlist.order : Playlist.Order.SEQUENTIAL;
    }

    /** The position in ms, or -1 when nothing is prepared. */
    public int getCurrentPosition() {
        // Guarded by prepared, because otherwise the player is null or not yet ready.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Moves the playing track to ms; before it is prepared, sets where it starts. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // the player may still report the old position: the bar and the screens get ms
            broadcastPosition(ms);
        } else {
            startAt = ms;
        }
    }

    /** The item last given to the player; an empty item (the same track as none) before any. */
    public AudioItem getCurrentItem() {
        return current;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** A remote item played from its URL. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A remote item played from its file in the audio cache. */
    public boolean isPlayingFromCache() {
        return fromCache;
    }

    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        // Falls back to the url when the item has no title.
        return current.title != null ? current.title : current.url;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
