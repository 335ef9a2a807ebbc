package com.ValraDex.SurahYusuf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far it only takes over the playlist it waits for when
 * Audio230247_PlaylistManager has loaded or expanded it.
 */
public class AudioService extends Service {
    /** The exact names are read back with valueOf from the STATE extra. */
    enum PlaybackState {Playing, Paused, Stopped, Preparing}

    private static volatile AudioService running;
    /** The id of the playlist this service waits for from the playlist manager, or null. */
    volatile String awaitedPlaylistId;
    volatile Playlist playlist;

    /** Called on the playlist manager's worker thread. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called on the playlist manager's worker thread with the expanded playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(Playlist ready) {
        AudioService service = running;
        if (service != null && ready != null && ready.playlistId != null
                && ready.playlistId.equals(service.awaitedPlaylistId)) {
            service.playlist = ready;
            service.awaitedPlaylistId = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
