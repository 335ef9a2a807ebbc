/*
 * An IntentService that loads, expands and saves a shared Playlist on a worker thread. It reports
 * each outcome through local broadcasts and stores its progress as a status name in private
 * SharedPreferences, which the static helpers read back for other components. onHandleIntent
 * branches on the action: LOAD reads a file through Playlist.FileHandler with an optional age
 * check, EXPAND builds a playlist from four string-array resources through Playlist.Expander and
 * may then save it, and SAVE writes the current playlist. The static currentPlaylist carries the
 * result from one action to the next, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist call. Cancellation arrives through onStartCommand, which sets flags that the
 * worker checks after loading or expanding.
 */
package com.ValraDex.SurahYusuf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it handles queued intents one at a time and in order on a single worker
 * thread, so a LOAD, EXPAND and SAVE sent in sequence run one after another rather than
 * overlapping.
 */
public class Audio230247_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file and the key under which setStatus stores the status as
     * an enum name.
     */
    private static final String PREFSNAME_PLAYLISTMAN = "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager",
            pref_STATUS = "STATUS";
    /**
     * ACTION_* are the requests that onHandleIntent and onStartCommand accept, BROADCAST_* are the
     * results sent through LocalBroadcastManager, and the extra_* keys are used both in requests
     * and in result broadcasts.
     */
    public static final String
            ACTION_LOAD = "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.action.CANCEL",
            BROADCAST_PLAYLIST_EXPANDED =
                    "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_SAVED =
                    "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR =
                    "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.ERROR",
            BROADCAST_PLAYLIST_NOT_LOADED =
                    "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_LOADED =
                    "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.broadcast.PLAYLIST_LOADED",
            extra_FILENAME = "com.ValraDex.SurahYusuf.PlaylistManager.extra.FILENAME",
            extra_FILES_RES_ID = "com.ValraDex.SurahYusuf.PlaylistManager.extra.FILES_RES_ID",
            extra_DESCRIPTIONS_RES_ID = "com.ValraDex.SurahYusuf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            extra_TRACK_TYPES_RES_ID = "com.ValraDex.SurahYusuf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            extra_TITLES_RES_ID = "com.ValraDex.SurahYusuf.PlaylistManager.extra.TITLES_RES_ID",
            extra_STATUS = "com.ValraDex.SurahYusuf.PlaylistManager.extra.STATUS",
            extra_MAX_AGE_MILLISECS = "com.ValraDex.SurahYusuf.PlaylistManager.extra.MAX_AGE_MILLISECS",
            extra_PLAYLIST_ID = "com.ValraDex.SurahYusuf.PlaylistManager.extra.PLAYLIST_ID",
            extra_SAVE_AFTER_EXPANDING = "com.ValraDex.SurahYusuf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * change its state. Each load or save replaces it with a new handler.
     */
    private volatile
        Playlist.FileHandler loader;
    private volatile
        Playlist.Expander expander;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read this field rather
     * than the stored preference.
     */
    private volatile PlaylistManagerStatus
        status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only when an ACTION_CANCEL intent arrives; the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and stays available to later intents and to
     * callers of getCurrentPlaylist while the process lives.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    // long maxAgeMillis - maximum permissible age (in milliseconds) since the playlist was last modified. If exceeded, abort loading.
    // String inFileName - filename of the input playlist file to be loaded.

    public static String getPrefix() {
        // Same prefix as the ACTION_* and BROADCAST_* strings, which receivers can use to build
        // matching action names.
        return "com.ValraDex.SurahYusuf.Audio230247.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // A max age of 0 disables the staleness check.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent that targets this service class, with ACTION_LOAD as its action.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio230247_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, filename);
        // Sent as 0L on purpose: without the extra, onHandleIntent would fall back to a one-day
        // limit.
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet. Otherwise the stored name is turned
        // back into the enum, which works because setStatus only ever writes name() values.
        PlaylistManagerStatus ret = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFSNAME_PLAYLISTMAN, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(pref_STATUS)) {
            ret = PlaylistManagerStatus.valueOf
                    (prefs.getString(pref_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus managerStatus = getStatus(context);
        // True during either LOAD or EXPAND work, judged by the stored status rather than the
        // field, so callers outside this service can use it.
        return managerStatus == PlaylistManagerStatus.LOADING ||
               managerStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus managerStatus = getStatus(context);
        return managerStatus == PlaylistManagerStatus.SAVING ||
               managerStatus == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here so every later broadcast in onHandleIntent and its helpers has a manager to
        // send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is left alone so that a write in progress is not
        // abandoned. Other active loaders are marked CANCELLED by setting their state directly.
        if (status != PlaylistManagerStatus.SAVING && loader != null &&
                (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.FileHandler.State.CANCELLED;
        }
        // no need to cancel the expander if already expanded.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audio230247_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio230247_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistManagerStatus.LOADING);
                // the last modified date can be up to a full day old.
                String inFileName = intent.getStringExtra(extra_FILENAME) ;
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; a caller's 0 turns the check
                // off inside loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                Playlist playlist = null;
                Intent broadcastIntent;
                if (
                        inFileName != null && !"".equals(inFileName)) {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns null unless the file was fresh and read.
                    playlist = loadPlaylist(inFileName, maxAgeMillis);
                    // Cancellation wins over any result, so a playlist read just before a cancel
                    // is dropped and an error is broadcast instead.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                       ) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(inFileName, null) ;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is updated before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(extra_FILENAME,  inFileName);
                            broadcastIntent.putExtra
                                    (extra_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(extra_STATUS, status.name());
                        broadcastIntent.putExtra(extra_FILENAME,  inFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(inFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist workingPlaylist;
                workingPlaylist = getCurrentPlaylist();
                if (workingPlaylist != null) {
                    // Copied before expansion so the error broadcasts below can name the playlist.
                    String playlistIdBackup = workingPlaylist.playlistId;
                    Playlist playlist = null;
                    Intent broadcastIntent;

                    // All four ids must be supplied. The default 0 is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    int resIdFiles = intent.getIntExtra(extra_FILES_RES_ID, 0),
                            resIdTitles = intent.getIntExtra(extra_TITLES_RES_ID, 0),
                            resIdDescriptions = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0),
                            resIdTrackTypes = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    String optionalFileName = intent.getStringExtra(extra_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(optionalFileName)) {
                        saveAfterExpanding =
                            intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.playlistId);
                    } else if (workingPlaylist != null) {
                        Resources contextResources = getResources();
                        if (contextResources != null) {
                            // Kept in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.Expander(workingPlaylist.playlistId, workingPlaylist.title);
                            if (expander != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                files = contextResources.getStringArray(resIdFiles);
                                titles = contextResources.getStringArray(resIdTitles);
                                descriptions = contextResources.getStringArray(resIdDescriptions);
                                trackTypes = contextResources.getStringArray(resIdTrackTypes);

                                // Metadata is copied from the current playlist so the expanded
                                // playlist keeps its author, date, description and notes.
                                expander.author = workingPlaylist.author;
                                expander.date = workingPlaylist.date;
                                expander.description = workingPlaylist.description;
                                expander.notes = workingPlaylist.notes;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancelled expansion is reported even if expand returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdBackup);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, optionalFileName);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdBackup);
                    }
                } else {
                    // EXPAND arrived while no playlist was loaded.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Marked here as well because savePlaylist sets SAVING only when its inputs are
                // valid, and otherwise goes straight to ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(extra_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // not required here because cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Opens the file, then reads it only if the handler is neither cancelled nor failed and the
     * file is recent enough. The status records the outcome, and the method returns the playlist
     * or null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.FileHandler();
        if (loader != null) {
            try {
                long lastModified = 0, now = System.currentTimeMillis() ;
                loader.open(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // nothing is loaded.
                } else {
                    lastModified = loader.lastModified;
                    // With a limit of 86,400,000 ms, a file modified 3,600,000 ms ago is read, one
                    // modified 90,000,000 ms ago is STALE, and a last-modified time in the future
                    // gives a negative age, which is also STALE.
                    if (maxAgeMillis <= 0 || (now - lastModified >= 0 &&
                        now - lastModified <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException f) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // Saving needs both a playlist and a non-empty filename; if either is missing, the method
        // skips straight to the error broadcast.
        boolean ok = playlist != null && filename != null && !"".equals(filename);

        if (ok) {
            setStatus(PlaylistManagerStatus.SAVING);
            // The new write handler replaces the loader field, which onDestroy then leaves alone
            // while the status is SAVING.
            loader = new Playlist.FileHandler(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // SAVED is stored before the broadcast so a receiver that calls getStatus sees
                    // it.
                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException eio) {
                    ok = false;
                    eio.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Covers a missing playlist, a missing or empty filename, and a failed write.
        if (!ok) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null) ;
        }
    }

    private void setStatus(PlaylistManagerStatus setTo) {
        // The field and the stored preference are always updated together; broadcasts read the
        // field, while the static helpers read the preference.
        status = setTo;
        putStatus(pref_STATUS, setTo);
    }

    private void putStatus(String pref, PlaylistManagerStatus setTo) {
        SharedPreferences prefs =
                getSharedPreferences(PREFSNAME_PLAYLISTMAN, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, setTo.name());
                // commit writes synchronously, so a getStatus call made straight after returns the
                // new value. It blocks only this service's worker thread, or the main thread when
                // called from onStartCommand paths.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and playlist id are added only when the
        // caller has them.
        broadcastIntent.putExtra(extra_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(extra_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent; receivers that need the status can read it with getStatus.
        broadcastIntent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Set the cancelled flag to true and stop any running loader or expander.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel can
        // reach a load or expansion already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which repeats the cancel checks on
                // the loader and expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
