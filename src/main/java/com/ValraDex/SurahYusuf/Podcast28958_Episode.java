/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * rewind or delete it. The activity takes its playlist from Audio230247_PlaylistManager, binds to
 * AudioService and AudioCacheService in onStart, registers three local broadcast receivers there,
 * and undoes all of this in onStop. showTrack renders the item at a playlist index, then pulls
 * status text, seek position and menu state from whichever services are bound. The receivers and
 * the service connections call back into the same helpers whenever playback, download or cache
 * state changes. Binding completes asynchronously, so either service may still be null between
 * onStart and its onServiceConnected callback, and nearly every helper checks for that first.
 */
package com.ValraDex.SurahYusuf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity for displaying information about a clicked "episode" and allowing
 * the user to play or download the episode.
 */
public class Podcast28958_Episode extends AndromoActivity {
    /**
     * Ids for the entries that onCreateContextMenu adds through addMenuItemIfMissing and that
     * onContextItemSelected dispatches on. They only need to be distinct from each other and from
     * any id already in the context menu, because an entry whose id is present is not added twice.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Static, so one value is shared by every instance of this activity. While it is false,
     * onCreateContextMenu offers neither download entry, and onPrepareOptionsMenu hides the
     * download, cancel and delete options items.
     */
    private static boolean downloadFeatureEnabled;
    /**
     * Stays -1 until onCreate searches the class-name arrays. showTrack passes it to
     * ShareTextHelper.getAppLabel.
     */
    int appLabelId = -1;
    /**
     * Set in audioServiceConnection.onServiceConnected and cleared on disconnection and in onStop.
     * Every use checks it for null, because it is null before the bind completes and after the
     * activity stops.
     */
    private AudioService audioService;
    /**
     * True only between a successful onServiceConnected and the next disconnection or onStop.
     * startAndBindAudio reads it to decide between binding and refreshing the seek bar.
     */
    private boolean audioServiceBound;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none. showTrack changes it
     * only when the index resolves to an item, and onCreate restores it from the saved "Track"
     * value. Together with playlist it forms the key that getCurrentUri, isPlayingThisTrack and
     * the receivers compare against.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Defaults to STREAM and is reloaded from PodcastPreferences in every onStart. The play button
     * and the MENU_PLAY entry pass it to startTrack, while MENU_STREAM always passes STREAM.
     */
    private PlayerMode playMode = PlayerMode.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Set as soon as a bind is issued, before the connection arrives. It stops onStart from
     * binding a second time while the first bind is pending, and onStop uses it to decide whether
     * unbindService must be called.
     */
    private boolean audioServiceBindRequested;

    /**
     * Looked up lazily through getSeekBar, or directly in updateSeekBar and resetSeekBar. onStop
     * sets it back to null, so the next lookup finds the view again.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private SeekBar seekBar;
    private TextView statusTextView;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton playButton;
    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A no-argument Handler attaches to the looper of the thread that builds the activity, which
     * is the main thread. The delayed runnable it posts in the DELETED branch therefore touches
     * views on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * This and the next three items are cached in onCreateOptionsMenu and are null until the menu
     * exists. Until then updateMenuItems and updateGotoCurrentTrack have nothing to change.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Static, so one checker serves every instance. isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * Colour used by applyTint for the play and pause icons and the time, status, track and date
     * text. applyTint overwrites it whenever a colour is given or the toolbar theme resolves one.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Handles broadcasts from the audio cache. Each branch first checks that the broadcast
     * concerns the episode now shown, so events for other episodes are ignored. Most branches
     * compare the FROM_URI extra, ERROR and STATUS_CHANGE compare the FILE extra, and LOADED
     * compares a cache file name instead.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            @SuppressWarnings("ConstantConditions") final String action = intent.getAction();
            // DOWNLOADED and ALREADY_IN_CACHE lead to the same result: a local copy now exists, so
            // the progress bar is hidden, the menu is recomputed and the status reads DOWNLOADED.
            if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.SurahYusuf.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.Status.DOWNLOADED);
                    // The new status is also written back to the cache. If an audio service is
                    // bound, its current position is stored with it, so a later visit can restore
                    // the seek bar. While no service is bound, progress stays -1 and only the
                    // status is written.
                    if (fromUri != null && cacheService != null && playlist != null) {
                        int progress = -1;
                        if (audioService != null) {
                            progress = audioService.getCurrentPosition();
                        }
                        if (progress != -1) {
                            cacheService.setProgressAndStatus(fromUri, progress, CacheItem.Status.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // The "deleted" message is temporary. The runnable posted below replaces it
                    // with the real state.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // After 4.5 seconds, fall back to the appropriate status
                    if (mainHandler != null) {
                        // The runnable reads the service and cache state when it runs, not when it
                        // is posted, so it reflects anything that changed during the 4.5 seconds.
                        // Playing takes priority, then paused, then whatever status the cache
                        // reports.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.Status.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.Status.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast28958_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.Status.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.ERROR".equals(action)) {
                // Unlike the DOWNLOADED, DELETED and CANCELLED branches, this one reads the file
                // key from the FILE extra.
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown in the error_message format. Without one,
                    // the generic ERROR status text is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED is matched by cache file name, not by episode. These are the two names
                // set and merged in cacheServiceConnection and onStart, and once either file
                // loads, the cached-file set behind the menu items may have changed.
                String fileName = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast28958_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.STATUS");
                    if (statusName != null) {
                        // Enum.valueOf throws IllegalArgumentException for a name that is not a
                        // CacheItem.Status constant, so the sender must use the constant names
                        // exactly.
                        final CacheItem.Status status = CacheItem.Status.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reports byte-level progress, cancellation and errors from the downloader for the episode on
     * screen. Broadcasts for other files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            @SuppressWarnings("ConstantConditions") final String action = intent.getAction();
            if ("com.ValraDex.SurahYusuf.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Both byte counts default to 0 when the extra is missing. A total of 0 or
                    // less means the length is unknown, so only the downloaded byte count is shown
                    // and the progress bar is left untouched.
                    long progressBytes = intent.getLongExtra("com.ValraDex.SurahYusuf.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ValraDex.SurahYusuf.extra.TOTAL_BYTES", 0);
                    boolean haveTotalBytes = totalBytes > 0;
                    if (haveTotalBytes) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Progress and total both pass through the same scaleForProgress, so the
                        // bar's int max and progress stay in matching units even for long byte
                        // counts.
                        int progress = TimeFormatter.scaleForProgress(progressBytes);
                        int max = TimeFormatter.scaleForProgress(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            // The bar shows only while the download is unfinished. Once progress
                            // reaches max it is hidden, so a broadcast of 5000 of 5000 bytes
                            // removes it.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatDownloadBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.ValraDex.SurahYusuf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Cancellation clears the bar and recomputes the menu, so the download option
                    // can appear again.
                    setStatusText(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.ValraDex.SurahYusuf.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Tracks the playback service. STATE_CHANGED drives the play and pause controls and the status
     * text, POSITION_CHANGED moves the seek bar, TRACK_CHANGED follows the service to another
     * episode, and ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            @SuppressWarnings("ConstantConditions") final String action = intent.getAction();
            if ("com.ValraDex.SurahYusuf.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.STATE");
                int playerType = intent.getIntExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ValraDex.SurahYusuf.extra.CURRENT_ITEM");
                // The UI follows the state only when the broadcast is for player type 2 (the value
                // this activity sends with its play intents), the playlist's current index is the
                // episode shown, and the broadcast item matches that entry. Any other case falls
                // to the else branch below.
                if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex
                        && item.isSameItem(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    setControlsPlaying(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startTitleBlink();
                        // resolveStatus prefers the cache's own status, such as DOWNLOADED, and
                        // shows PLAYING only when the cache reports NONE.
                        setStatusText(resolveStatus(getCurrentUri(), CacheItem.Status.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopTitleBlink();
                        setStatusText(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startTitleBlink();
                        // Stopping resets the seek bar to zero and then shows the cached status,
                        // or STOPPED, which setStatusText renders as an empty line.
                        setStatusText(resolveStatus(getCurrentUri(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startTitleBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable()) {
                                // Buffering is shown only for a downloadable item that is not
                                // already in the cache, because a cached file plays without
                                // network loading.
                                if (cacheService == null || !cacheService.isCachedFile(currentItem.url)) {
                                    // Only show "buffering" when the item is not already cached
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The goto-current-track item is re-evaluated only when playback actually
                    // starts.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentTrack();
                    }
                } else {
                    // The service is busy with something other than this episode, so this screen
                    // returns to idle: bar at zero, play button shown.
                    resetSeekBar();
                    setControlsPlaying(false);
                    startTitleBlink();
                }
            } else if ("com.ValraDex.SurahYusuf.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries its file key in FILE. The position is shown on the bar
                // and also saved in the cache, so restoreProgress can bring it back later.
                String uri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILE");
                if (isCurrentUri(uri)) {
                    int seekPosition = intent.getIntExtra("com.ValraDex.SurahYusuf.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(uri, seekPosition);
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Intentionally do nothing
            } else if ("com.ValraDex.SurahYusuf.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.ValraDex.SurahYusuf.extra.TRACK_INDEX", -1);
                // An index equal to the one shown is ignored, so the screen is not redrawn for its
                // own track.
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.ValraDex.SurahYusuf.broadcast.ERROR".equals(action)) {
                // The error status is shown only while a service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Polls the service once a second and moves the seek bar and current time for the episode
     * shown. It reschedules itself only while the service is playing, so a pause ends the loop
     * after one final update. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean samePlayingTrack = sameList && audioService.trackIndex == trackIndex;
                if (samePlayingTrack) {
                    int position = audioService.getCurrentPosition();
                    // Zero or negative positions display as 0:00 with the bar at the start.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Pauses only if the service holds this playlist and this track index, and does nothing
     * otherwise. PAUSED is written to the cache first, then the PAUSE action goes to AudioService
     * through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (sameList && audioService.trackIndex == trackIndex) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
                }
                Intent intent = new Intent("com.ValraDex.SurahYusuf.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Finds the status view lazily. STOPPED and READY blank the line, and every other status uses
     * its toDisplayText form.
     */
    private void setStatusText(CacheItem.Status status) {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.toDisplayText(this));
            }
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Shows free text such as an error or a byte count. The next setStatusText call replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * This and the next helper return false while no cache service is bound, so nothing counts as
     * downloading until it connects.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.Status status = cacheService.getStatus(uri);
        return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Returns the bar's position, or 0 without a bar. startTrack sends this value as SEEK_TO, so
     * playback resumes wherever the bar shows, including a position restoreProgress loaded from
     * the cache.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * True when the service's playlist is this one and its loaded track is the episode shown,
     * whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Weaker than isPlayingThisTrack: only the playlist must match, whatever track the service has
     * loaded.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown index, without consulting the
     * service.
     */
    private boolean isCurrentIndex() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Gives NONE while the cache is unbound, so callers can compare statuses without a null check.
     */
    private CacheItem.Status getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        }
        return CacheItem.Status.NONE;
    }

    /**
     * Returns the cached status of the given uri, or the fallback when the cache has none.
     */
    private CacheItem.Status resolveStatus(String uri, CacheItem.Status fallback) {
        CacheItem.Status status;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        } else {
            status = CacheItem.Status.NONE;
        }
        // For example, a cached status of DOWNLOADED is returned as is, and with the cache unbound
        // or reporting NONE a fallback of PLAYING is returned instead.
        if (status != CacheItem.Status.NONE) {
            return status;
        }
        return fallback;
    }

    private boolean isCurrentUri(String fileUri) {
        // Null or empty keys never match. This stops a broadcast with no file from matching a
        // screen whose getCurrentUri is empty because no track is shown.
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri());
    }

    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.Status status = cacheService.getStatus(uri);
        // Any status other than these four allows a download, so CANCELLED or ERROR permits a
        // retry. With the cache unbound it is always false.
        return status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
    }

    /**
     * Derives the cache and broadcast key from playlist and trackIndex. It returns an empty string
     * when there is no playlist or the index has no item.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Set and cleared by cacheServiceConnection, cleared in onStop, and null-checked on every use.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Plays the same role for the cache as audioServiceBindRequested does for the audio service:
     * prevents a second bind and tells onStop to unbind.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Flipped on each blink run to alternate the current-time view between visible and invisible.
     */
    private boolean titleBlinkVisible;

    /**
     * Once connected, the cache loads its files and the episode shown gets its status, saved
     * position and menu state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is made current before the podcast's own file is merged
                // in. onStart repeats the same pair of calls when the cache is already bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast28958_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.url);
                        // No need to restore the progress for the track loaded in the audio service
                        boolean restoreProgress = true;
                        // When the service already holds this track, updateSeekBar shows the live
                        // position, so a saved cache position would only overwrite it.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                            restoreProgress = false;
                        }
                        if (restoreProgress) {
                            restoreProgress(item.url);
                        }
                    }
                    // Runs only when a playlist exists, since the menu state depends on the shown
                    // item.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * On connection the activity and the service agree on a playlist, and when this activity has
     * none of its own it may adopt the service's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Called first so the bar and controls reflect the service's position before the
            // playlist is reconciled.
            updateSeekBar();
            if (playlist != null) {
                // Only replace the service's playlist when it is empty or not in use
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already holds an equal playlist, so the activity switches to the
                    // service's instance and sees the same current index and state.
                    playlist = servicePlaylist;
                } else {
                    AudioService.PlaybackState state = servicePlaylist.state;
                    // A different playlist is replaced only when it is not preparing, playing or
                    // paused, so other playback is never cut off just by opening this screen.
                    if (state != AudioService.PlaybackState.Preparing && state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Invalidated so onPrepareOptionsMenu recomputes the goto-current-track item
                // against the reconciled playlist.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown episode, the blinking stops.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSameItem(audioService.getCurrentItem())) {
                            stopTitleBlink();
                        }
                    }
                }
            } else {
                // No playlist yet - adopt the service's playlist if it belongs to this class
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    int playerType = audioService.playerType;
                    if (playerType == 2) {
                        // The service's playlist is adopted when its class name equals this
                        // activity's class name, or when this class name contains the recorded
                        // hint. The playlist's current track is then shown.
                        if (getClass().getName().equals(servicePlaylist.className) || getClass().getName().contains(servicePlaylist.classNameHint)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing audioService makes every helper treat the service as absent until it
            // reconnects.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Listener which starts playing the current track
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Uses the preferred playMode, while the STREAM context entry overrides it.
            startTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Listener which pauses playing the current track
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Only one of the play and pause buttons is visible at a time, and the surrounding buttons
     * view gets the opposite action, so tapping anywhere in it toggles playback. Views are looked
     * up lazily and missing ones are skipped.
     */
    private void setControlsPlaying(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stops the blinking started by startTitleBlink. The paused state calls it.
     */
    private void stopTitleBlink() {
        if (titleBlinkRunner != null) {
            titleBlinkRunner.stop();
        }
    }

    /**
     * Needs currentTimeView to have been found already, otherwise it does nothing. It also forces
     * the view visible while blinking starts.
     */
    private void startTitleBlink() {
        if (titleBlinkRunner != null && currentTimeView != null) {
            titleBlinkRunner.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible. DelayedRunner decides
     * when the runs happen.
     */
    private DelayedRunner titleBlinkRunner = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Puts the bar at zero and shows 0:00. Stopped states and playback of other content call it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again. With a prepared service on this very track the bar shows live
     * duration and position and starts progressUpdater when playing. Otherwise it shows the
     * position saved in the cache. Each call installs a fresh seek listener and ends by syncing
     * the play and pause controls. It does nothing until the audio service is bound.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean samePlayingTrack = samePlaylistPlaying && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && samePlayingTrack) {
                // Max comes from the service's duration, in the same units as getCurrentPosition and
                // seekTo.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Each call while playing posts one more updater run.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (cacheService != null && currentItem != null) {
                    // Try to restore the previous position from the cache
                    int progress = cacheService.getProgress(currentItem.url);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache or an item the bar goes to zero, and the time label is left
                    // as it was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Only drags by the user count. Seeking reaches the service only when it holds
                // this track, but the position is always saved in the cache, so the next play,
                // which sends the bar's value as SEEK_TO, starts there.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean samePlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean samePlayingTrack = samePlaylistPlaying && audioService.trackIndex == trackIndex;
                        if (samePlayingTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });
            // Pause is shown only when the service is playing this very track, and play is shown
            // in every other case.
            setControlsPlaying(audioService.isPlaying() && samePlaylistPlaying && samePlayingTrack);
        }
    }

    /**
     * Only a positive saved position moves the bar. Zero or missing progress leaves the bar as it
     * stands.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Shows whatever status the cache holds for the uri. Does nothing while the cache is unbound.
     */
    private void refreshStatus(String uri) {
        if (cacheService != null) {
            CacheItem.Status status = cacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Shows goto-current-track only while the service holds this playlist and the playlist's
     * current index differs from the episode shown. The menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoCurrentTrack() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentIndex();
            if (gotoCurrentTrackItem.isVisible() != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from cache state and requests one menu
     * rebuild only if some visibility changed. Receivers call it on every progress broadcast, so
     * unchanged state must not rebuild the menu.
     */
    private void updateMenuItems() {
        boolean supportInvalidate = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // A file already in the cache no longer counts as downloadable.
            final boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !cacheService.isCachedFile(uri);
            if (downloadItem != null) {
                final boolean shouldShow = isDownloadable && canDownload(uri);
                if (downloadItem.isVisible() != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    supportInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                final boolean shouldShow = isDownloadable && isDownloading(uri);
                if (cancelDownloadItem.isVisible() != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    supportInvalidate = true;
                }
            }
            if (deleteItem != null) {
                final boolean shouldShow = isDownloadable && cacheService.isCachedFile(getCurrentUri());
                if (deleteItem.isVisible() != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    supportInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                supportInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                supportInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                supportInvalidate = true;
            }
        }
        if (supportInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates the controls and the status text from the audio service's current state.
     */
    private void refreshPlaybackState() {
        // Repeats the per-state handling of AudioServiceReceiver, but reads the service's current
        // state directly. showTrack uses it so a newly shown episode picks up the live state
        // without waiting for a broadcast.
        if (audioService != null) {
            setControlsPlaying(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startTitleBlink();
                setStatusText(resolveStatus(getCurrentUri(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopTitleBlink();
                setStatusText(CacheItem.Status.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startTitleBlink();
                setStatusText(resolveStatus(getCurrentUri(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startTitleBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isDownloadable() && (cacheService == null || !cacheService.isCachedFile(currentItem.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Renders the item at index, then fills status, seek bar, menus and playback state for it. An
     * index with no item changes nothing, not even trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateString = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parseDate(item.date);
                    Date now = new Date();
                    if (date != null) {
                        // A parseable date becomes a relative span measured in minutes or more,
                        // with abbreviated units and month. An unparseable date is shown as the
                        // raw string.
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                }
                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The display is 1-based: index 2 in a ten-item playlist shows the x_of_y
                    // string with 3 and 10.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateText = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // Only a null description falls back to no_description, and an empty string is
                    // shown as is.
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                refreshStatus(item.url);
                // The download bar stays only while this episode is still downloading, otherwise a
                // bar left over from a previous track is hidden.
                if (getCacheStatus(item.url) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // item.duration is formatted as seconds and multiplied by 1000 for the seek bar's
                // max, so 125 gives a max of 125000. With no positive duration, the max is left as
                // it was. The max comes first, so the bar does not cut the saved position short.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Called after the max is set, so a saved position is not clamped to an old
                // maximum.
                restoreProgress(item.url);
                updateGotoCurrentTrack();
                updateMenuItems();
                // Runs after the cached status is shown, so a bound service's live state overrides
                // the status text.
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ShareTextHelper.getAppLabel(this, appLabelId)).append(")");
            }
        }
    }

    /**
     * Decides how to play the episode shown. Assets and resources are sent to the service
     * directly. A remote downloadable item plays from the cache if a copy exists. Otherwise it
     * streams in STREAM mode, and in any other mode it starts a download that autoplays when done.
     * Nothing happens for an index the playlist rejects.
     */
    private void startTrack(PlayerMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
                // extra refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAttached(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isAsset() && !item.isResource()) {
                    if (!item.isLocalFile() && item.isDownloadable()) {
                        if (cacheService != null) {
                            if (cacheService.isCachedFile(item.url)) {
                                Intent intent = new Intent("com.ValraDex.SurahYusuf.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ValraDex.SurahYusuf.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 2);
                                // The bar position is sent as SEEK_TO and saved to the cache, so a
                                // resumed episode starts where it left off.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.ValraDex.SurahYusuf.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.url, seekPosition);
                                // A cached file normally shows PLAYING, but if the bound service
                                // reports streaming for this same uri, STREAMING is shown.
                                setStatusText(audioService != null && isCurrentUri(audioService.getCurrentItem().url) && audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                startAndBindAudio(intent);
                                return;
                            }
                            if (mode == PlayerMode.STREAM) {
                                Intent intent = new Intent("com.ValraDex.SurahYusuf.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ValraDex.SurahYusuf.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.ValraDex.SurahYusuf.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.url, seekPosition);
                                // Streaming normally shows STREAMING, but if the bound service
                                // reports playing this uri from the cache, PLAYING is shown.
                                setStatusText(audioService != null && isCurrentUri(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
                                        ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                                startAndBindAudio(intent);
                                return;
                            }
                            // Download mode. The position is saved first, and the pending intent
                            // from Podcast28958 lets the cache start playback when the download
                            // finishes. A false result from startDownload shows an error toast,
                            // and without external storage a different toast appears.
                            if (canDownload(item.url)) {
                                String uri = item.url;
                                if (uri != null && uri.length() > 0) {
                                    if (ExternalStorage.isAvailable()) {
                                        cacheService.setProgress(item.url, getSeekPosition());
                                        if (!cacheService.startDownload(uri, false, true, Podcast28958.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodeGenerator.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Downloadable remote items cannot be played at all without the cache
                            // service, so the user gets a toast.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent("com.ValraDex.SurahYusuf.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.url, seekPosition);
                    }
                    setStatusText(CacheItem.Status.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }

    /**
     * startService comes first so the service receives the action even before any bind completes.
     * Without a bind one is issued, and the connection's onServiceConnected later updates the seek
     * bar. With one already in place the bar is refreshed immediately.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called before the superclass handles back.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28958_activity_title);
        // The episode controls are inflated into the music_controls stub. A null result hides the
        // stub.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID); // The inflated controls keep no ID of their own
            View controlsBar = controlsStub.inflate();
            if (controlsBar == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, the pause button and the buttons view all open the same context
            // menu built by onCreateContextMenu on a long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Resolves appLabelId once. The value is the position of this podcast's class in the
        // first array that lists it, after prefixing each entry with the package name and a dot.
        // For example, "Podcast28958" at position 3 gives 3. The index is relative to whichever
        // array matched, and it stays -1 when no array lists the class. A match needs the package
        // name to be com.ValraDex.SurahYusuf.
        if (appLabelId == -1) {
            int ownerIndex = -1;
            int[] classArrays = new int[]{
                    R.array.activity_000_classes,
                    R.array.hidden_activity_classes
            };
            for (int classArray : classArrays) {
                String[] classNames = getResources().getStringArray(classArray);
                String prefix = getPackageName() + ".";
                for (int i = 0; i < classNames.length; i++) {
                    String name = prefix + classNames[i];
                    if ("com.ValraDex.SurahYusuf.Podcast28958".equals(name)) {
                        ownerIndex = i;
                        break;
                    }
                }
                if (ownerIndex != -1) {
                    break;
                }
            }
            appLabelId = ownerIndex;
        }
        if (savedInstanceState != null) {
            // Restore the track shown before the activity was recreated
            trackIndex = savedInstanceState.getInt("Track");
            // The playlist field is set in onStart, so when it is still null here the restored
            // index is shown there.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // Only used when no index was restored. The playlist is re-read from the manager
                // before the intent's TRACK_INDEX is shown.
                int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Audio230247_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrack);
            }
        }
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyTint to take the colour from the toolbar theme.
        applyTint(-1);
    }

    /**
     * -1 means resolve the colour from the toolbar theme, and if the theme attribute resolves to 0
     * the previous tintColor stays. Any other value is used as is. An opaque white, 0xFFFFFFFF,
     * equals -1 as an int and is therefore treated as the request to resolve from the theme.
     */
    private void applyTint(int _tintColor) {
        if (_tintColor == -1) {
            int toolbarThemeResId = ThemeHelper.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarThemedContext = ThemeHelper.getThemedContext(this, toolbarThemeResId);
                tintColor = _tintColor = ThemeHelper.resolveColor(toolbarThemedContext);
            }
        } else {
            tintColor = _tintColor;
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        int titleRes = R.string.audio_context_menu_title;
        menu.setHeaderTitle(titleRes);
        if (cacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null || !item.isDownloadable() || cacheService.isCachedFile(getCurrentUri())) {
            if (audioService == null) {
                // Just the play option
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    titleRes = R.string.audio_context_menu_play;
                    addMenuItemIfMissing(menu, MENU_PLAY, titleRes);
                }
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                // Pause and stop need the service to hold this very track. Stop is also offered
                // while paused.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (downloadFeatureEnabled) {
                if (canDownload(getCurrentUri())) {
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.Status status = getCacheStatus(getCurrentUri());
            // Stream is offered only when the status is none of these five, since each of them
            // means a stream or a local copy is already under way or present.
            boolean notStreaming = status != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING && status != CacheItem.Status.PAUSED;
            if (notStreaming) {
                addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only when the bar is past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (cacheService.isCachedFile(getCurrentUri())) {
            addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an entry only if its id is not already in the menu, so the same entry is never listed
     * twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            // Downloads and autoplays through the play pending intent. While the cache is unbound,
            // the same request goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = Podcast28958.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", true);
                            intent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    // Plain download with no autoplay. The unbound fallback sends AUTOPLAY false.
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                // Cancelling is possible only through a bound cache and is otherwise ignored.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteAudio(getCurrentUri());
                } else {
                    intent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            case MENU_REWIND:
                // Applies only while the service holds this playlist. seekTo(0) acts on whatever
                // track the service has loaded, the cache progress is cleared for the playlist's
                // current item, and the bar is reset only when that track is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setProgress(item.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case MENU_STOP:
                // Stops the service whenever it holds this playlist, even if another of its tracks
                // is playing.
                if (isPlaylistActive()) {
                    intent = new Intent("com.ValraDex.SurahYusuf.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case MENU_STREAM:
                startTrack(PlayerMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case MENU_PLAY:
                startTrack(playMode);
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE:
                // Pause acts only on the track shown, and pausePlayback checks the same condition
                // again.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (!shareEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track shows when the service holds this playlist and its current index is
        // valid and differs from the episode shown.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(sameList && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // The same download, cancel and delete rules as updateMenuItems apply here, except that
        // cancel also shows for a queued download and all three stay hidden unless
        // downloadFeatureEnabled is set.
        if (downloadFeatureEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !cacheService.isCachedFile(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isDownloadable && cacheService.isCachedFile(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent = null;
        switch (itemId) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteAudio(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. Without one, or without a playlist, a
                // toast explains why nothing happened.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                // Same rule as the MENU_REWIND context entry.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.ValraDex.SurahYusuf.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            // Builds the share text as the title, then artist, album and a formatted date in
            // parentheses when present, then the url. For example, title "Ep 1", artist "A", album
            // "B" and an unparseable date give "Ep 1 (A, B) " followed by the url. Without a
            // playlist, the activity title is shared instead.
            case R.id.share: {
                String shareString = "";
                String extraString = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        if (haveArtist || haveAlbum || haveDate) {
                            title += " (";
                            if (haveArtist) {
                                title += artist;
                                if (haveAlbum) {
                                    title += ", " + album;
                                }
                                if (haveDate) {
                                    Date parsedDate = DateParser.parseDate(date);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveAlbum) {
                                title += album;
                                if (haveDate) {
                                    Date parsedDate = DateParser.parseDate(date);
                                    if (parsedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                                DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveDate) {
                                Date parsedDate = DateParser.parseDate(date);
                                if (parsedDate != null) {
                                    title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL |
                                            DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        shareString = title + audioItem.url;
                    }
                    extraString = shareString;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string and sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, extraString));
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Every handled case returns true, whether or not an intent was started.
        if (intent != null) {
            startActivity(intent);
            return true;
        } else {
            return true;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private int toolbarSwatchColor;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyTint(titleColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Audio230247_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28958_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Audio230247_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int newTrackIndex;
            // A known index, from a previous start or restored state, takes priority over the
            // launching intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                newTrackIndex = this.trackIndex;
                showTrack(newTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.loadPlayMode(this);

        // The audio service is only bound here, not started. startAndBindAudio starts it when
        // playback is requested.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.ValraDex.SurahYusuf.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache is started and then bound with BIND_IMPORTANT. When already bound, only
            // its files are reloaded and merged, as the connection callback would do.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else {
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast28958_cache.dat");
                }
            }
        }
        // Each receiver is created and registered only when the field is null. onStop unregisters
        // it and sets the field back to null, so every start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ValraDex.SurahYusuf.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is asked to save before it is unbound, so progress and status written during
        // this visit persist. cacheService may already be null here.
        AudioCacheService.requestSave(this, cacheService);
        // Each service is unbound only when a bind was issued, and its fields are cleared, so
        // onStart binds again next time.
        if (audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        statusTextView = null;
        seekBar = null;
    }
}
