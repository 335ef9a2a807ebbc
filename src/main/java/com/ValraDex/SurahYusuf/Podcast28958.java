/*
 * Lists the episodes of one podcast playlist and drives playback, downloads, ringtone setting,
 * sharing and track-info lookups for them. The playlist is built directly from resource arrays or,
 * when those need expanding, requested from Audio230247_PlaylistManager. The manager's load and
 * expand broadcasts replace the playlist, reconcile it with AudioService and refresh the adapter.
 * onStart binds AudioService and AudioCacheService and registers four local receivers, and onStop
 * undoes all of it, so the service fields are usable only in between. After a service connects,
 * CacheSyncTask reconciles each row's cache status in the background, and context menu items carry
 * the action as group id and the track index as item id.
 */
package com.ValraDex.SurahYusuf;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen listing the episodes of one podcast playlist. Between onStart and onStop it binds to
 * AudioService for playback and to AudioCacheService for downloads, and it receives their local
 * broadcasts. The playlist is either built from resources or loaded and expanded through
 * Audio230247_PlaylistManager.
 */
public class Podcast28958 extends AndromoActivity
                                implements View.OnClickListener,
                                           TrackInfoCallbacks.EpisodeSelectListener,
                                           TrackInfoCallbacks.ContextMenuListener,
                                           EpisodeListAdapter.EpisodeClickListener,
                                           EpisodeListAdapter.EpisodeStateListener
 {
    /**
     * When false, the context menu leaves out the download-and-play (11) and download (12)
     * entries, even for remote tracks that are not cached. The cancel, stream and playback entries
     * do not depend on it.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Static, so one checker serves every instance. isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();

    /**
     * -1 means the label id has not been looked up yet. onCreate fills it once from
     * ShareTextHelper, and the share actions use it to name the app when there is no track text.
     */
    private int appLabelId = -1;
    private int toolbarSwatchColor;

    /**
     * Group id (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request that is
     * waiting on a permission dialog or the system settings screen. Both are -1 when nothing
     * waits. Every outcome (grant, denial, cancel, completion) resets them together.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Last text put in the track title view. It is saved in the instance state under StatusText
     * and shown again by onCreate, so an error message survives recreation.
     */
    private String statusText;

    /**
     * Fixed-size list of episodes. Its adapter is created by refreshEpisodeList and may be absent
     * until the playlist exists, so every use fetches it and null-checks it.
     */
    protected RecyclerView episodeRecyclerView;
    protected LinearLayoutManager episodeLayoutManager;

    /**
     * Set by audioServiceConnection when the binding completes and cleared in onDestroy. While it
     * is null, the play, pause, stop and context actions do nothing or fall back to moving the
     * local playlist.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection and cleared on disconnect and in onStop. While it is null,
     * actions that need the cache either skip or send an explicit intent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private MenuItem refreshMenuItem;
    private Playlist playlist;

    /**
     * cacheBindRequested is set as soon as bindService is called, and cacheBound only when the
     * connection arrives. onStop unbinds based on the request flag, so a binding that has not
     * connected yet is still released.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Receivers exist only between onStart and onStop. A non-null field means the receiver is
     * registered with localBroadcastManager, which is how onStart avoids registering it twice.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recently started reconciliation task. onStop cancels it so it stops walking the
     * playlist once the services are released.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its sections,
     * and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. populateTrackInfo writes them and onPrepareDialog reads
     * them. onSaveInstanceState and onCreate carry them across recreation, so dialog 2 can be
     * rebuilt without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Track whose info lookup is pending. It is set before showDialog(3) and read by
     * onPrepareDialog. It is saved as GettingTrackInfo, so a recreated activity reloads the
     * playlist at once. It is cleared when the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently fetching track info. The progress dialog's cancel and onDestroy both cancel
     * it with interruption.
     */
    PendingExpandTask pendingLoadTask;
    /**
     * URL of the last live stream whose info lookup failed. onPrepareDialog skips the network
     * lookup for that URL and shows the dialog without stream data. Volatile makes a write from
     * any thread, such as a loader callback, visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded by Audio230247_PlaylistManager. It
     * makes onCreate load or expand instead of building directly. Only then does onStop save the
     * playlist and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both the playlist and AudioService are available. onCreate
     * clears it, and the service connection or refreshEpisodeList consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set when refresh progress should show but the refresh menu item does not exist yet.
     * onCreateOptionsMenu starts the progress at that point. The flag is saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * it is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open, and its OK and cancel handlers clear it. onPrepareDialog fills
     * the dialog only when it is set. A restored true makes onCreate load the playlist with no age
     * limit.
     */
    boolean showingTrackInfo;

    /**
     * One Toast reused for repeat-mode messages, so a new message replaces the shown text instead
     * of queueing another toast.
     */
    private Toast toastMessage = null;
    private int unusedLowMask = 0xDFFFFFFF;
    private int unusedHighMask = 0xDFFFFFFF;
    /**
     * Same request/bound pair as for the cache service. The request flag guards against binding
     * twice between onStart and onStop and decides whether onStop unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * These flags gate context menu groups 1, 2 and 3 in onContextItemSelected. A group whose flag
     * is false is consumed without any action.
     */
    private boolean storagePermissionRequested = false;
    private boolean readPermissionRequested = false;
    private boolean writePermissionRequested = false;
    /**
     * Adds the per-track share entry (group 4) to the context menu and lets that group act.
     */
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuEnabled = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Next visibility the blink runner applies to the current-time view. It flips on every run.
     */
    private boolean titleBlinkVisible = false;
    private CacheManager pendingTrackStatus;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted from loader callbacks work on dialogs and toasts there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read at the end of onCreate. It stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when there is none. It is consumed
     * once, by the service connection or by refreshEpisodeList, whichever first finds both the
     * playlist and the service, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Views looked up lazily by id. onStop drops seekBar and trackTitleView so later updates look
     * the views up again, and every update skips a null view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Adopts or publishes the playlist when AudioService binds. If the service already holds a
     * playlist with the same identity, this screen switches to the service's instance. If the
     * service holds none or an empty one, this playlist is given to it. A different non-empty
     * playlist is left alone. Then the cache sync and any pending autoplay run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is reached through the binder's serviceRef. The null check below also
            // covers get() returning null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's object makes both sides refer to one playlist, so index
                    // or state changes made through either are seen by the other.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAttached(true);
                        // The adapter is missing while the playlist is still being loaded. In that
                        // case refreshEpisodeList later creates it with this playlist.
                        EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) episodeRecyclerView.getAdapter();
                        if (episodeListAdapter != null) {
                            episodeListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one, so this screen's
                    // playlist becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAttached(true);
                }
                // Runs after the playlist decision so CacheSyncTask compares rows against the
                // service's current item. Without a cache service the task does nothing.
                startCacheSync();
                // An explicit index wins over the play-from-start request. Both are cleared so a
                // later rebind in the same instance does not start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the bound
            // service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is reset. audioService keeps its old reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Loads the shared cache index and merges this screen's file into it, attaches the service to
     * the adapter, and starts a reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Order matters: the shared audio_cache.dat is selected first, and
            // Podcast28958_cache.dat is merged into it. The service's LOADED broadcast for either
            // name triggers a further sync in AudioCacheServiceReceiver.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast28958_cache.dat");
            // Covers the case where AudioService connected first and already holds this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAttached(true);
            }
            // Rows read download status and progress from the cache manager, so the adapter
            // receives it as soon as it exists.
            EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) episodeRecyclerView.getAdapter();
            if (episodeListAdapter != null) {
                episodeListAdapter.setCacheManager(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Everything tied to the lost service is dropped, and the adapter is detached so rows
            // stop querying it.
            cacheBound = false;
            cacheService = null;
            pendingTrackStatus = null;
            EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) episodeRecyclerView.getAdapter();
            if (episodeListAdapter != null) {
                episodeListAdapter.setCacheManager(null);
            }
        }
    };

    /**
     * Each run shows or hides the time view and then flips the flag. Starting from false, the
     * first run hides the view and the second shows it. The view must already have been looked up,
     * otherwise the run does nothing.
     */
    private DelayedRunner titleBlinkRunner = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position, then reschedules itself every
     * second while playback runs. Once the service stops playing, it stops rescheduling. It does
     * nothing without a bound service or a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. The time then shows 0:00, and
                    // ProgressBar clamps the -1 progress to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating once a second while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The request code has to differ between calls. PendingIntent matching ignores extras, so two
     * pending intents with the same code and action would share a single set of extras. Callers
     * take the code from RequestCodeGenerator.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // With flags 0, if a matching pending intent already exists, that existing one is returned
        // with its original extras.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when a playlist is given, the playlist manager prefix, and the title only
     * when it is non-empty. It also carries a pending intent that starts
     * Audio230247_PlaylistManager loading Podcast28958_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ValraDex.SurahYusuf.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ValraDex.SurahYusuf.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYLIST_MANAGER_PREFIX", Audio230247_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ValraDex.SurahYusuf.extra.TITLE", title);
        }
        Intent loadIntent = Audio230247_PlaylistManager.createLoadIntent(context, "Podcast28958_playlist.json");
        // The nested pending intent draws its own request code from RequestCodeGenerator, separate
        // from the code of the outer one.
        intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text "title (artist, album, date) url" inside the listening_to string.
     * Parts are joined with ", ", and the parentheses appear only if at least one of artist, album
     * or date is set. Example: title "T", no artist, album "B", no date and URL "u" give "T (B)
     * u". Without a title the URL alone is used, and for a null item the format string gets an
     * empty text.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                listeningText = title;
                if (hasArtist || hasAlbum || hasDate) {
                    String text = listeningText + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's locale.
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parseDate(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (!hasAlbum) {
                        // With no artist and no album, the date is written right after the opening
                        // parenthesis, with no leading comma.
                        if (hasDate) {
                            text = text + DateUtils.formatDateTime(this, DateParser.parseDate(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        text = text + album;
                        if (hasDate) {
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parseDate(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    listeningText = text + ")";
                }
                // A title is present at this point, so listeningText is never empty and the space
                // is always added before the URL.
                if (listeningText.length() > 0) {
                    listeningText = listeningText + " ";
                }
                listeningText = listeningText + audioItem.url;
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                listeningText = audioItem.url;
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * First step of setting a ringtone. The request is stored and WRITE_EXTERNAL_STORAGE is
     * checked. Without that permission the activity either explains and asks or asks straight
     * away, using the group as request code. With the permission it applies the type now and
     * clears the stored request.
     */
    private void setRingtoneWithPermission(int group, int track) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionTrack = track;
        // This branch runs when write access is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android reports that the user has already declined once, an explanation dialog
            // comes first, and the request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // A decline or any other button than the positive one drops the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast28958.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The result arrives in onRequestPermissionsResult. The stored group and track stay
            // set until then.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            return;
        }
        // Groups map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2),
        // 3 to TYPE_ALARM (4). Any other group sets nothing but still clears the stored request.
        switch (group) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks Audio230247_PlaylistManager to load the saved playlist file. Callers pass either 0 or
     * 86400000 ms (24 hours) as the maximum age. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.action.LOAD", null, this, Audio230247_PlaylistManager.class);
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.FILENAME", "Podcast28958_playlist.json");
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track info lookup. It clears the pending task and item at once. Then, on the main
     * thread and in this order, it removes progress dialog 3, fills the info fields, resets the
     * scroll to the top, marks dialog 2 as showing and opens it. The order matters because
     * onPrepareDialog reads those fields and the flag.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.pendingLoadTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    populateTrackInfo(audioItem, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist and persists its enum name as
     * REPEAT_MODE in the com.ValraDex.SurahYusuf.SoundBoardActivity preferences. It shows the
     * message only when it is non-empty. The options menu passes null, and the repeat indicator
     * passes a text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.ValraDex.SurahYusuf.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on this thread, so the value is stored before the
                // method returns.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toastMessage == null) {
                this.toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toastMessage != null) {
                this.toastMessage.setText(message);
                this.toastMessage.show();
            }
        }
    }

    /**
     * Fills the dialog fields for an item. Without metadata the title stands alone and the stream
     * section is empty. With metadata, a non-empty stream title is added below two line
     * separators. The stream section then lists, on separate lines, the online or offline status,
     * current listeners out of slots, peak listeners, maximum listeners and bitrate. Artist, album
     * and year are always set empty, which hides those sections in onPrepareDialog.
     */
    private void populateTrackInfo(final AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastText;
        if (trackMetadata == null || trackMetadata == TrackMetadata.none()) {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (trackMetadata.getStreamTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getStreamTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // A status of 0 reads as offline, and any other value as online.
            shoutcastText = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.listenerSlots) + lineSeparator + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id. Back or a
     * touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False when the path is null or empty. Otherwise it checks the file on disk. CacheSyncTask
     * calls it from its background thread, with the cache service it read when it began.
     */
    private boolean isFileCached(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * True for a non-null URL other than the last failed one. A null URL gives false, so
     * onPrepareDialog shows such a live stream's dialog without a lookup.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The view is looked up once and kept. If the layout has no time view, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the request and explains why system settings access is needed. The positive button
     * opens the system modify-settings screen for this package with request code 50, and
     * onActivityResult picks the request up again. Every other outcome clears it.
     */
    private void requestWriteSettingsPermission(int group, int track) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ValraDex.SurahYusuf"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the track being
     * played. If the service holds no playlist, the new one is set directly. If the service's
     * playlist matches the current one, only the playback state is copied. If it is a different
     * playlist, the method returns and leaves the service untouched. Otherwise the current index
     * is rechecked against the new list before the new list replaces the service's one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if the new playlist's item at
                    // that index is the one being played. Otherwise the new playlist is searched
                    // for that item, first by item and then by URL.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays item X at index 3, and the expanded list
                            // has a new episode first, so X now sits at 4. getItem(3) is not X,
                            // indexOf finds 4, and both the playlist and the service's trackIndex
                            // become 4.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index as it came from the manager.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                        this.audioService.trackIndex = index;
                    }
                }
                // Copying the service's state lets the rows show play or pause for the current
                // track right after the swap.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * statusText is stored before the lookup, so the instance state keeps the text even when the
     * view is missing.
     */
    private void showTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of one row through AudioService. The item comes from the adapter, so nothing
     * plays while the list has no adapter or no service is bound. The playlist becomes the
     * service's, and the intent carries the track index. When the cache knows a saved position of
     * 0 or more, the intent also carries SEEK_TO to resume there. The service is started before
     * binding, so it keeps running after onStop unbinds.
     */
    private void playTrack(int index) {
        AudioItem audioItem;
        if (this.playlist != null) {
            // The playlist's current index is set even when playback cannot start below.
            this.playlist.setCurrentIndex(index);
        }
        EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) this.episodeRecyclerView.getAdapter();
        if (episodeListAdapter != null) {
            audioItem = episodeListAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAttached(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ValraDex.SurahYusuf.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                int seekPosition = this.cacheService.getProgress(audioItem.url);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropped so the next showTrackTitle looks the view up again.
            this.trackTitleView = null;
            // Binding reuses the play intent, and the connection then handles the playlist as in
            // onServiceConnected.
            if (!this.audioServiceBound) {
                this.audioServiceBindRequested = true;
                bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The ringtone type is 1, 2 or 4. Checks run in order: storage mounted, playlist present, valid
     * index, not a live stream, and a phone device for type 1 only. The first failing check shows
     * its toast.
     */
    private void setRingtone(int track, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem selected = this.playlist.isValidIndex(track) ? this.playlist.getItem(track) : null;
            if (selected == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (selected.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
            } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // SetRingtoneService receives the item, the playlist's folder and the type. Its
                // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ValraDex.SurahYusuf.SetRingtoneService.AUDIO_ITEM", selected);
                intent.putExtra("com.ValraDex.SurahYusuf.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.ValraDex.SurahYusuf.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
        }
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to the name used in error toasts. Any other type
     * throws IllegalArgumentException, and the shown callers pass setRingtone only those three.
     */
    private String typeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28958_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch color was found, so the stored color is kept.
        if (color != -1) {
            this.toolbarSwatchColor = color;
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state, and reads the autoplay request. Then it
     * gets the playlist. Nothing new is started when the playlist manager is already loading or
     * expanding. An expandable playlist is requested from the manager, and a plain one is built
     * from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringDialog;
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast28958_activity_title);
        this.episodeRecyclerView = findViewById(R.id.recycler);
        this.episodeRecyclerView.setHasFixedSize(true);
        this.episodeLayoutManager = new LinearLayoutManager(this);
        this.episodeRecyclerView.setLayoutManager(this.episodeLayoutManager);
        // Looked up once per instance. -1 marks it as not yet known.
        if (this.appLabelId == -1) {
            this.appLabelId = ShareTextHelper.getAppLabelId(this);
        }
        // A non-null bundle means recreation. The dialog texts, status text and refresh flags come
        // back under the keys onSaveInstanceState wrote.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A saved pending track means a lookup was running. It counts like an open info dialog
            // when the load age is chosen below.
            restoringDialog = this.pendingTrackItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                showTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is busy, its broadcast will deliver the playlist, so no other load or
        // expand is started.
        if (!Audio230247_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28958_track_types, R.array.Podcast28958_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Reload right away when a dialog is being restored, otherwise accept a day-old cached list.
                if (this.showingTrackInfo || restoringDialog) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // For a non-expandable playlist, the list is built from the file, title,
                // description and type arrays. It uses manual sort, the current order, repeat off
                // and the episode screen as detail activity, and is then shown.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Podcast28958/podcast_playlist_7";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Podcast28958_track_files, R.array.Podcast28958_track_titles, R.array.Podcast28958_track_descriptions, R.array.Podcast28958_track_types);
                tracksBuilder.sortMode = Playlist.SortMode.MANUAL;
                tracksBuilder.order = currentPlaylistOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = "com.ValraDex.SurahYusuf.Podcast28958_Episode";
                this.playlist = tracksBuilder.build();
                refreshEpisodeList();
            }
        } else {
            // Without a bundle the flags were not restored, so they are recomputed from the
            // arrays. A restored activity keeps its saved flags.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28958_track_types, R.array.Podcast28958_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows refresh progress. Its PLAYLIST_EXPANDED or ERROR
            // broadcast stops it.
            if (Audio230247_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
        // The window service's default display can be null, in which case displayRotation stays
        // -1.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the managed dialogs once per id. Id 2 is the track info dialog around trackInfoView,
     * and id 3 is an indeterminate progress dialog shown during a lookup. onPrepareDialog fills
     * their contents each time they show. removeDialog(3) discards the progress dialog, so the
     * next showDialog(3) builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated with no parent because the AlertDialog hosts the view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running loader and forgets
                        // the item. Without a task, nothing is cleared.
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section (artist, album, year, metadata, description) is hidden entirely,
     * with heading, line and text set to GONE, when its value is null or empty. Otherwise it is
     * shown. For dialog 3, preparing the dialog is what starts the lookup of
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The sections are filled only while dialog 2 is meant to be showing and its view
                // exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                        // With no description, the scroll restore below is skipped as well.
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view. trackInfoScrollY is 0 for a fresh dialog and the saved value after
                        // recreation.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                return;
            case 3:
                // Chooses a loader for pendingTrackItem. Live streams use StreamInfoLoader unless
                // their URL failed last time. Bundled assets use ShoutcastInfoLoader on the asset
                // file descriptor, and other items use RemoteInfoLoader on the URL. Every outcome
                // ends by dismissing dialog 3, either through showTrackInfoDialog or with a toast.
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A URL that failed last time skips the network, and the dialog opens at
                        // once with no stream data.
                        if (isNewBadHtml(audioItem.url)) {
                            this.pendingTrackItem = audioItem;
                            StreamInfoLoader streamInfoLoader = new StreamInfoLoader(new StreamInfoLoader.IcyInfoLoadListener() {
                                public final void onIcyInfoLoaded(TrackMetadata trackMetadata) {
                                    showTrackInfoDialog(audioItem, trackMetadata);
                                }

                                public final void onIcyInfoLoadFailed() {
                                    // Recording the failed URL makes the next info request for
                                    // this stream skip the lookup. The dialog still opens, showing
                                    // the title and description only.
                                    lastBadHtml = audioItem.url;
                                    showTrackInfoDialog(audioItem, TrackMetadata.none());
                                }

                                public final void onIcyInfoLoadCancelled() {
                                    pendingLoadTask = null;
                                    pendingTrackItem = null;
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                Toast.makeText(Podcast28958.this, R.string.retrieval_of_track_info_cancelled, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                            this.pendingLoadTask = streamInfoLoader;
                            streamInfoLoader.execute(audioItem.url);
                            return;
                        }
                        showTrackInfoDialog(audioItem, TrackMetadata.none());
                        return;
                    }
                    // For items that are not live streams, a failure shows a toast instead of an
                    // empty dialog, unlike the live stream path.
                    this.pendingTrackItem = audioItem;
                    StreamInfoLoader.IcyInfoLoadListener infoListener = new StreamInfoLoader.IcyInfoLoadListener() {

                        public final void onIcyInfoLoaded(TrackMetadata trackMetadata) {
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            showTrackInfoDialog(audioItem, trackMetadata);
                        }

                        public final void onIcyInfoLoadFailed() {
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast28958.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        public final void onIcyInfoLoadCancelled() {
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast28958.this, R.string.retrieval_of_track_info_cancelled, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        ShoutcastInfoLoader shoutcastInfoLoader = new ShoutcastInfoLoader(infoListener);
                        this.pendingLoadTask = shoutcastInfoLoader;
                        try {
                            String url = audioItem.url;
                            String folder = this.playlist.folder;
                            // Assets live under the playlist folder when it is set: folder "audio"
                            // and URL "a.mp3" open "audio/a.mp3". A null or empty folder opens the
                            // URL as given.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            shoutcastInfoLoader.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingLoadTask = null;
                            this.pendingTrackItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        populateTrackInfo(audioItem, TrackMetadata.none());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoLoader remoteInfoLoader = new RemoteInfoLoader(infoListener);
                    this.pendingLoadTask = remoteInfoLoader;
                    remoteInfoLoader.execute(audioItem.url);
                    return;
                }
                // With no pending item, for example after a cancel cleared it, the progress dialog
                // closes with a no_track_selected toast.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast28958.this, R.string.no_track_selected, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            default:
                return;
        }
    }

    /**
     * Inflates the podcast options menu, then keeps or removes the share and refresh items
     * according to the flags. A refresh started before the menu existed is shown now, because
     * refreshMenuItem was null until this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action appears only when shareMenuEnabled is true.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is the handle that startRefreshProgress and stopRefreshProgress expand
        // and collapse. It is null whenever the refresh item is removed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The go-to-current-track item shows only when the service holds this playlist and the
     * playlist has a current index. It is recomputed each time the menu is invalidated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            Playlist currentPlaylist = this.playlist;
            boolean visible = false;
            if (currentPlaylist != null && this.audioService != null) {
                boolean isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isThisPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoCurrentTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Opens the episode screen for the current track. Any other state falls through to the
            // no_current_track toast.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (isThisPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast28958_Episode.class);
                        // The playlist is handed to Audio230247_PlaylistManager before the episode
                        // screen starts.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Audio230247_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // The scroll position is saved first, so refreshEpisodeList can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Without a playlist, the repeat items report unhandled and go to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // While the service is active, the share text is its now-playing text plus the current
            // URL; otherwise it comes from the playlist's current item. The no_track text counts
            // as no text. An empty result becomes listening_to with the app label.
            case R.id.share: {
                String text = "";
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // Example: now-playing text "T" and current URL "u" give listening_to("T")
                    // followed by " u".
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                }
                String shareText = text.length() == 0 ? getString(R.string.listening_to, ShareTextHelper.getAppLabel(this, this.appLabelId)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Any case that set handled to true stops here. The rest reach AndromoActivity's handling.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Handles the transport and indicator buttons. Play starts the service on the playlist's
     * current index, or 0 without a playlist, and pause and stop go to the service. Previous and
     * next go to the service while it holds this playlist; otherwise only the playlist's cursor
     * moves and the list is redrawn. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The playlist's current index is sent as is, including -1 when it has none.
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThis()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.episodeRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThis()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.episodeRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.Order order = currentPlaylistOrder() == Playlist.Order.SEQUENTIAL ? Playlist.Order.SHUFFLE : Playlist.Order.SEQUENTIAL;
                getString(order == Playlist.Order.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first tap selects ONE_TRACK, and
                // setRepeatMode then skips the playlist update.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Routes a context menu choice: the group id picks the action, and the item id is the track
     * index given in onCreateContextMenu. Groups 1 to 3 set a ringtone, notification or alarm
     * sound, 4 shares, and 6 shows track info. Group 11 downloads and then plays, 12 downloads, 13
     * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * download. Every listed group returns true even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 is not a track index, so the choice goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.storagePermissionRequested) {
                    // Write-settings access is checked first. Only with it does the storage
                    // permission step in setRingtoneWithPermission run.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.readPermissionRequested) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.writePermissionRequested) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        // getItem receives the raw index here, and a null result shows the error
                        // toast.
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String text = buildListeningText(selected);
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, ShareTextHelper.getAppLabel(this, this.appLabelId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        // Preparing dialog 3 reads this item and starts the lookup.
                        this.pendingTrackItem = selected;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    // Only remote tracks that are not live streams can be downloaded.
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        int requestCode = RequestCodeGenerator.next();
                        // A fresh request code keeps this pending play intent distinct from
                        // earlier ones, as createPlayPendingIntent requires.
                        PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, selected.title, requestCode);
                        if (playIntent != null) {
                            // With a bound cache service, the download starts directly with the
                            // play intent. Otherwise an explicit DOWNLOAD intent carries the URL,
                            // autoplay and the same pending intent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selected.url, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.download(selected.url, false);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the track the service is currently on, and only when
                // it holds this playlist. For any other row the choice is consumed with no effect.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAttached(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAttached(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Rewind on the current track seeks the service to 0 and resets the saved progress. On
            // another track only the saved progress is reset, so playTrack later sends SEEK_TO 0.
            // Without a cache service only the current track can be rewound. The list is redrawn
            // when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAttached(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        }
                        rewound = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUrl(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.episodeRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete goes through the bound cache service or, without it, an explicit DELETE
                // intent. The resulting DELETED broadcast shows a toast in
                // AudioCacheServiceReceiver.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", selected.url);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteAudio(selected.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Supplies the order given to every playlist built, loaded or expanded here.
     */
    private Playlist.Order currentPlaylistOrder() {
        Playlist.Order order = Playlist.Order.SEQUENTIAL;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else if (this.audioService != null) {
                order = this.audioService.getOrder();
            } else {
                order = Playlist.Order.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Starts expansion of the resource arrays by Audio230247_PlaylistManager. First, a playlist
     * carrying only the key, manual sort, order, repeat off and the episode screen is set as the
     * manager's current playlist. The intent names the four arrays and the JSON file and asks for
     * a save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and refresh
     * progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230247_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Podcast28958/podcast_playlist_7";
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.order = currentPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.ValraDex.SurahYusuf.Podcast28958_Episode";
        Audio230247_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28958_track_files);
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28958_track_titles);
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28958_track_descriptions);
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28958_track_types);
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.FILENAME", "Podcast28958_playlist.json");
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist. The adapter is created on first use and updated later, with the
     * cache manager passed along when bound, and then the saved scroll position is applied. A
     * pending autoplay starts only if the service is stopped, or paused on a different playlist,
     * so it does not interrupt a track already playing. The explicit index is cleared either way.
     */
    private void refreshEpisodeList() {
        if (this.episodeRecyclerView != null) {
            if (this.episodeRecyclerView.getAdapter() == null) {
                this.episodeRecyclerView.setAdapter(new EpisodeListAdapter(this, this, this, this.playlist, this.cacheService));
            } else {
                EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) this.episodeRecyclerView.getAdapter();
                if (episodeListAdapter != null) {
                    episodeListAdapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        episodeListAdapter.setCacheManager(this.cacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Example: the service is playing another podcast, so isStopped and isPaused
                    // are both false. Nothing starts, and autoPlayTrackIndex still becomes -1.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    boolean isThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isThisPlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Reads the listIndex that saveScrollPosition wrote to this activity's own preferences, or 0
     * when absent.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.episodeLayoutManager != null) {
                this.episodeLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's state name and
     * current index, in this activity's private preferences. Runs on every onPause and before a
     * refresh. Nothing is saved without a layout manager.
     */
    private void saveScrollPosition() {
        int listIndex;
        if (this.episodeLayoutManager != null) {
            int firstVisible = this.episodeLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != -1) {
                listIndex = firstVisible;
            } else {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the receivers. The audio service is bound with a START
     * intent and player type 2 unless it is already bound or requested. On first start the cache
     * service is started and bound with BIND_IMPORTANT; while it is still bound, its cache files
     * are reloaded instead. Each receiver is registered only if its field is null, which onStop
     * restores.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.loadPlayMode(this);
        if (!this.audioServiceBound && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            Intent intent = new Intent("com.ValraDex.SurahYusuf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            // Same file order as in cacheServiceConnection: the shared file first, then this
            // screen's file merged in.
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast28958_cache.dat");
        }
        if (this.cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ValraDex.SurahYusuf.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Only expandable playlists react. A manager status of EXPANDED repeats the expansion, and
     * SAVED reloads the file if it is at most a day old. Any other status leaves the playlist as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistManagerStatus status = Audio230247_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the expandable playlist unless the manager is busy, cancels the sync and unbinds the
     * audio service. It then detaches the cache from the adapter, asks AudioCacheService to save,
     * unbinds the cache service, unregisters all four receivers and drops the view references. The
     * adapter loses the cache manager before the unbind, so rows do not query a released service.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio230247_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
        }
        EpisodeListAdapter episodeListAdapter = (EpisodeListAdapter) this.episodeRecyclerView.getAdapter();
        if (episodeListAdapter != null) {
            episodeListAdapter.setCacheManager(null);
        }
        // Called before cacheService is nulled below, so the save request receives the bound
        // service when there is one and null otherwise.
        AudioCacheService.requestSave(this, this.cacheService);
        if (this.cacheBindRequested) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Stores everything onCreate restores. The pending item is stored only while a lookup is
     * running, and the dialog's scroll offset only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset replaces the stored one, so the reopened dialog returns
                // to the same spot.
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so a later restoreScrollPosition returns to the same row.
        saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // cancel(true) stops the running lookup, and then the item is forgotten and the service
        // reference dropped.
        if (this.pendingLoadTask != null) {
            this.pendingLoadTask.cancel(true);
            this.pendingLoadTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Reconciles the cache service's per-track status with the playlist and the player. */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns true when any status or persistence flag was changed, so onPostExecute
            // redraws the list only then. Items the cache has not downloaded skip the cache
            // checks, but the current track's play status is still updated.
            boolean changed = false;
            // The services are read once: onStop and onDestroy null the fields while this runs.
            AudioCacheService cacheService = Podcast28958.this.cacheService;
            AudioService audioService = Podcast28958.this.audioService;
            if (Podcast28958.this.playlist != null && cacheService != null) {
                // Connectivity decides whether cached files may be used and whether queued
                // downloads may start in this pass.
                boolean canUseCache = Connectivity.canUseCache();
                boolean canDownload = Connectivity.canDownload();
                if (audioService != null) {
                    boolean isThisPlaylist = Podcast28958.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() for the current-track test.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast28958.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast28958.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameItem(currentItem);
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A downloaded entry whose file is missing or cannot be used loses
                                // its persistent mark. An entry with DOWNLOADED status but no
                                // downloaded flag is confirmed persistent if its file exists;
                                // otherwise it is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(canUseCache && Podcast28958.this.isFileCached(cacheItem.filePath))) {
                                        cacheService.setPersistent(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (canUseCache && Podcast28958.this.isFileCached(cacheItem.filePath)) {
                                        cacheService.setPersistent(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // A queued remote track that is not a live stream starts
                                // downloading when downloads are allowed. A PLAYING or STREAMING
                                // status left on a row that is not the service's current track
                                // becomes STOPPED.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.url, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isThisPlaylist || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: streaming playback
                            // gives STREAMING, playback from a file gives PLAYING, and paused
                            // gives PAUSED. In any other state the status is left unchanged.
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                cacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the persistence checks run, and play statuses
                    // are left as they are.
                    int count = Podcast28958.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast28958.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (canUseCache && Podcast28958.this.isFileCached(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setPersistent(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && Podcast28958.this.isFileCached(cacheItem.filePath)) {
                                        cacheService.setPersistent(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task leaves the list alone. Otherwise any change triggers a full redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Podcast28958.this.episodeRecyclerView != null) {
                RecyclerView.Adapter adapter = Podcast28958.this.episodeRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this playlist. State changes
     * redraw the rows, and position changes move the seek bar and time text. An error message
     * replaces the track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast28958.this.isPlayingThis()) {
                if ("com.ValraDex.SurahYusuf.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ValraDex.SurahYusuf.extra.STATE");
                    intent.getIntExtra("com.ValraDex.SurahYusuf.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = episodeRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ValraDex.SurahYusuf.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast28958.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.ValraDex.SurahYusuf.extra.SEEK_POSITION", 0);
                        Podcast28958.this.seekBar.setProgress(seekPosition);
                        Podcast28958.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                } else if ("com.ValraDex.SurahYusuf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else {
                    if ("com.ValraDex.SurahYusuf.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.ValraDex.SurahYusuf.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Podcast28958.this.showTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the rows, and a DELETED URL from this
     * playlist shows a toast. A LOADED broadcast for either cache file starts a sync and redraws,
     * and a non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ValraDex.SurahYusuf.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(fromUri);
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUrl(fromUri) != -1) {
                    Toast.makeText(Podcast28958.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                // Both names are the files that cacheServiceConnection and onStart load, so a load
                // of either one triggers a reconciliation.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast28958_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = episodeRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else {
                if ("com.ValraDex.SurahYusuf.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast28958.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded playlist replaces this one, is reconciled with
     * the service, shown, saved and, when allowed, attached to the service. A failed load falls
     * back to expanding from the arrays. An expanded playlist is handled the same way but not
     * saved here, since the expand intent asks the manager to save, and refresh progress stops. An
     * ERROR with status ERROR_EXPANDING also stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService;
                // Decided before the playlist field is replaced. The service may take the new
                // playlist only if it has none or holds the same playlist as the old one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = false;
                } else {
                    attachToService = true;
                }
                // Every load resets repeat to OFF, whatever REPEAT_MODE setRepeatMode stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = currentPlaylistOrder();
                Playlist loadedPlaylist = Audio230247_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncPlaylistWithService(playlist);
                    refreshEpisodeList();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = false;
                } else {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.Order order = currentPlaylistOrder();
                Playlist expandedPlaylist = Audio230247_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncPlaylistWithService(playlist);
                    refreshEpisodeList();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistManagerStatus constant.
                        PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ValraDex.SurahYusuf.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ValraDex.SurahYusuf.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request codes 1 to 3 are the group ids setRingtoneWithPermission used. On a grant the
     * ringtone is set directly for the stored track, and a denial or empty result sets nothing.
     * The stored request is cleared in every case, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used for the system "modify settings" screen.
        if (requestCode == 50) {
            // With access granted and a request stored, the flow continues with the storage
            // permission step. Without access, the stored request is dropped.
            if (canWriteSettings()) {
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(this.pendingPermissionGroup, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onEpisodeSelected(int position) {
        // Negative indexes are ignored. The episode screen opens after the interstitial, and the
        // playlist is handed over to Audio230247_PlaylistManager first.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast28958_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Audio230247_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new EpisodeLauncher(this, intent));
        }
    }

    /**
     * Builds the context menu for one row, adding nothing for an invalid index. Item ids are the
     * row position, so onContextItemSelected gets the track index back. Cache and playback entries
     * need a bound cache service. Remote tracks not on the device get download, cancel and stream
     * entries by cache status, plus pause, stop and rewind by the service's live state. Other
     * tracks get play, pause and stop by the playlist's state, and delete when downloaded. Share
     * comes last when enabled.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem selected = this.playlist.getItem(position);
            if (selected != null) {
                contextMenu.setHeaderTitle(selected.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                boolean isCurrentTrack = true;
                // A remote track that is neither a local file nor cached takes the streaming
                // branch. Example: status NONE, not current, saved progress above 0 and download
                // options on give download and play, download, stream and rewind.
                if (selected != null && selected.isRemote() && !selected.isLocalFile() && !this.cacheService.isCachedFile(selected.url)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.Status status;
                        boolean canDownload = this.cacheService != null
                                && (status = this.cacheService.getStatus(selected.url)) != CacheItem.Status.QUEUED
                                && status != CacheItem.Status.DOWNLOADING
                                && status != CacheItem.Status.DOWNLOADED
                                && status != CacheItem.Status.PLAYING;
                        if (canDownload) {
                            if (this.cacheService.getStatus(selected.url) != CacheItem.Status.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.cacheService != null && this.cacheService.getStatus(selected.url) == CacheItem.Status.DOWNLOADING) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.Status streamStatus;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.cacheService != null
                            && (streamStatus = this.cacheService.getStatus(selected.url)) != CacheItem.Status.STREAMING
                            && streamStatus != CacheItem.Status.DOWNLOADING
                            && streamStatus != CacheItem.Status.DOWNLOADED
                            && streamStatus != CacheItem.Status.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current track while it plays or is paused. Rewind then
                    // needs a position above 0, and for other rows it needs a saved progress above
                    // 0.
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(selected.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached tracks, play is offered unless this is the current track
                    // and the playlist state is Playing.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    AudioService.PlaybackState playbackState = this.playlist.state;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getProgress(selected.url) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete needs the cache to report a download for the URL.
                    if (selected != null && this.cacheService.isDownloaded(selected.url)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThis() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Each call starts a new task and replaces the field, and onStop cancels whichever task was
     * started last.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute();
        }
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // Without the menu item yet, remember to start the progress once the menu is created.
        this.startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
    }

    /**
     * Also clears the pending start, so a later menu creation does not reopen the progress.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The manager reads the playlist from setCurrentPlaylist, so it is set before the SAVE service
     * starts. The receiver ignores the resulting PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.action.SAVE", null, this, Audio230247_PlaylistManager.class);
        intent.putExtra("com.ValraDex.SurahYusuf.PlaylistManager.extra.FILENAME", "Podcast28958_playlist.json");
        Audio230247_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
}
