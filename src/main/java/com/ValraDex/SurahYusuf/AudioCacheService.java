/*
 * Keeps a map of cached audio downloads for each cache file and drives the helper services that
 * download, save, load, merge and update those maps, starting them with intents and hearing back
 * through local broadcasts. Callers bind to it or send start intents. startDownload marks an entry
 * QUEUED and starts FileDownloader, and the nested receivers turn the helpers' replies into status
 * changes, a progress notification and re-broadcasts under this service's own actions. The active
 * map belongs to currentFile, and a static map keyed by file name lets setCurrentFile swap maps.
 * lastChangeTime and lastSaveTime together decide whether a save is due.
 */
package com.ValraDex.SurahYusuf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every query method below reads the active map and returns a fixed default when that map is null,
 * which is the case after onDestroy. For example, getStatus gives NONE, getProgress gives -1 and
 * the path getters give "".
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Static, so it is shared by every instance of the service and outlives any one of them.
     * putCache creates it lazily as a ConcurrentHashMap. It stays null until the first putCache,
     * which is why getCacheFor and the merge branch check for null before using it.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate. Every receiver registration and every broadcast goes through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Holds the URLs that this instance started, or saw reported as DOWNLOADING. It is created
     * lazily and set back to null whenever it becomes empty, and isQueued reads it to make a
     * repeated startDownload return early.
     */
    private Set<String> downloadingSet;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the calls to showForegroundNotification. Each tracked end of a download lowers it,
     * and it is clamped at zero. When it reaches zero the service saves the current map and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file whose load is running, or "" when none is. loadCache refuses a second
     * load of the same name while it is set. The loader replies clear it.
     */
    private String loadingFilename;
    /**
     * Stamped by statusListener, setProgress, setProgressAndStatus and the loader receiver.
     * lastSaveTime is stamped only when the saver reports SAVED for the file being saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the cache file that the active map belongs to, and "" until setCurrentFile runs.
     * Each downloader intent carries it, so a reply can be matched against it later.
     */
    private String currentFile = "";
    /**
     * A file name to load once the running save ends. Each saver reply loads it and clears it, and
     * loadCache also clears it when it loads that same name.
     */
    private String pendingFile = "";
    /**
     * Name of the cache file whose save is running. startSaver refuses to start another save of
     * the same name while it is set. The three saver replies for that name reset it to "".
     */
    private String savingFilename;
    /**
     * An optional second receiver of status changes. statusListener calls it after sending its
     * broadcast, and only when it is not null.
     */
    private CacheManager.StatusCallback listener;
    /**
     * The capacity handed to every AudioCacheMap this class creates, so the initial map, the one
     * rebuilt in onCreate and the fresh ones made in selectCache all share the same bound.
     */
    static int cacheCapacity() {
        return 1024;
    }
    /**
     * Attached to every map this service uses. It turns a map's delete result into a DELETED
     * broadcast, or, on failure, into an ERROR broadcast that carries the key and the
     * unable_to_delete_file text naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean didDelete) {
            if(didDelete) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built as a field initializer so that a map exists even before onCreate. onCreate rebuilds it
     * if it is null or EMPTY, and onDestroy sets it to null, which is the case the getters' null
     * checks cover.
     */
    private AudioCacheMap cache = new AudioCacheMap(cacheCapacity(), deleteListener);
    /**
     * Attached to the active map as its statusCallback. Each status change stamps lastChangeTime,
     * so hasUnsavedChanges turns true, and then sends a STATUS_CHANGE broadcast.
     */
    private CacheManager.StatusCallback statusListener = new CacheManager.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum constant's name is sent rather than the enum itself, so a receiver has to
            // map the string back, for example with CacheItem.Status.valueOf.
            intent.putExtra("com.ValraDex.SurahYusuf.extra.STATUS", status.name());
            intent.putExtra("com.ValraDex.SurahYusuf.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get a binder that holds this instance, which lets them call its public methods
        // such as startDownload or setCurrentFile directly, without going through intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent. Every other step
        // in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one in getNotificationBuilder, or the download notification has no channel on those
        // versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Covers an instance where the map was dropped, or left as the EMPTY sentinel, before
        // onCreate runs.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheCapacity(), deleteListener);
        }
        // Without this callback, status changes on the map would send no STATUS_CHANGE broadcast
        // and would never mark the cache as changed.
        cache.statusCallback = statusListener;

        // Each receiver is created and registered only while its field is null, so running this
        // block again on the same instance cannot register a second receiver of the same kind.
        if(downloaderReceiver == null) {
            // These five downloader actions are the ones FileDownloaderReceiver handles. An action
            // missing from this filter would never reach it.
            final IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ValraDex.SurahYusuf.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ValraDex.SurahYusuf.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        // The saver's three outcome actions. All of them are matched against savingFilename in
        // AudioCacheSaverReceiver.
        if(saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSaver call is not refused by
                // a stale name.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(this.loaderReceiver != null) {
                broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ValraDex.SurahYusuf.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ValraDex.SurahYusuf.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies that arrive during teardown no longer touch
        // this instance's state.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts the saver for currentFile only if something changed since the last save. With no
        // current file, startSaver does nothing.
        saveCurrentCache();

        // The map may still be kept in the static caches. Clearing its callbacks stops it from
        // calling back into this destroyed service, and selectCache attaches fresh callbacks when
        // a later instance picks the map up.
        if(cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START only brings the service up. Unrecognised actions
     * are ignored. START_NOT_STICKY tells the system not to recreate the service after it is
     * killed just to redeliver these commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        final String action = intent.getAction();
        if(!action.equals("com.ValraDex.SurahYusuf.AudioCache.action.START")) {
            if(action.equals("com.ValraDex.SurahYusuf.AudioCache.action.SAVE_CACHE")) {
                String fileToSave = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                // A missing or empty FILENAME falls back to currentFile. If both are empty,
                // saveCache receives an empty name and startSaver skips the save.
                if((fileToSave == null || fileToSave.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    fileToSave = currentFile;
                }

                // This defaults to false, so a plain SAVE_CACHE always saves. requestSave sets it
                // to true, which skips the save when lastChangeTime is not later than
                // lastSaveTime.
                final boolean onlyIfChanged = intent.getBooleanExtra("com.ValraDex.SurahYusuf.extra.ONLY_IF_CHANGED", false);
                if(onlyIfChanged == false || hasUnsavedChanges()) {
                    saveCache(fileToSave);
                }
            } else if(action.equals("com.ValraDex.SurahYusuf.AudioCache.action.LOAD_CACHE")) {
                String fileToLoad = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                if((fileToLoad == null || fileToLoad.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                    fileToLoad = currentFile;
                }
                // Uses the same fallback to currentFile. loadCache then ignores an empty name, and
                // also a name that is already being loaded.
                loadCache(fileToLoad);
            } else if(action.equals("com.ValraDex.SurahYusuf.AudioCache.action.SET_ITEM")) {
                // nothing to do for this action
            } else if (action.equals("com.ValraDex.SurahYusuf.AudioCache.action.DOWNLOAD")) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.ValraDex.SurahYusuf.extra.OVERWRITE", false);
                final boolean autoplay = intent.getBooleanExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", false);
                // The PendingIntent is passed on to the downloader unchanged, and the receivers
                // send it once the file is in place.
                final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY_INTENT");
                startDownload(fromURI, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.ValraDex.SurahYusuf.AudioCache.action.DELETE")) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                deleteAudio(fromURI);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    /**
     * If a bound instance is at hand, it saves directly and only if there are changes. Otherwise a
     * SAVE_CACHE intent with ONLY_IF_CHANGED is sent with no file name, so the running instance
     * falls back to its currentFile. A newly created instance has currentFile "" and saves
     * nothing.
     */
    static void requestSave(Context context, AudioCacheService acService) {
        if(acService != null) {
            acService.saveCurrentCache();
        } else {
            final Intent intent = new Intent("com.ValraDex.SurahYusuf.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ValraDex.SurahYusuf.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Built once and reused. startDownload and each PROGRESS broadcast change the content text or
     * the progress bar on this same builder, and setOnlyAlertOnce keeps those repeated updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URL that is already in it changes nothing, so seeing
     * DOWNLOADING again for a URL has no effect here.
     */
    private void addDownloading(String key) {
        if (downloadingSet == null) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(key);
    }

    /**
     * Returns true if the URL is already queued, if a cached file already exists for it, or if a
     * download was started. Returns false if there is no map, if the URL is null or empty, or if
     * Connectivity.isAvailable() reports false. For example, a URL that is cached and whose file
     * still exists returns true without using the network or showing a notification.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromURI)) {
            return true;
        }
        if (cache == null || fromURI == null || fromURI.length() == 0) {
            return false;
        }

        // The map only says the URL is cached. The file on disk must also exist. If it has been
        // removed, the code falls through and downloads it again.
        if (!overwrite && cache.isCachedFile(fromURI)) {
            final String path = cache.getCachedPath(fromURI);
            final File file = new File(path);
            if(file.exists()) {
                cache.setStatus(fromURI, CacheItem.Status.READY);
                broadcastAlreadyCached(fromURI, path);
                return true;
            }
        }

        // Checked before the notification, the status and the map's stored path are changed, so a
        // false return leaves all of them as they were.
        final boolean canDownload = Connectivity.isAvailable();
        if(canDownload == false) {
            return false;
        }

        // Shown before the downloader starts. Each call through showForegroundNotification raises
        // activeDownloads, and the receivers lower it as tracked downloads end.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        // Setting QUEUED goes through statusListener, so listeners see STATUS_CHANGE before any
        // download broadcast arrives.
        cache.setStatus(fromURI, CacheItem.Status.QUEUED);

        // Makes sure the target directory exists before the downloader writes into it. Its result
        // is not checked, and a directory that already exists is fine.
        final File audioCacheDirectory = new File(cache.getCacheDir());
        audioCacheDirectory.mkdirs();

        // The new path is stored on the entry first, and TO_PATH is then read back through
        // getCachedPath, so the downloader writes where the map expects the file to be.
        final String path = cache.createPath(fromURI);
        cache.setPath(fromURI, path);

        final Intent downloaderIntent = new Intent(this, FileDownloader.class);
        downloaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", fromURI);
        downloaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.TO_PATH", cache.getCachedPath(fromURI));
        downloaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file it belongs to. FileDownloaderReceiver compares
        // this tag with currentFile to decide between updating the active map and handing the
        // result to AudioCacheUpdater.
        downloaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUDIO_CACHE_FILENAME", currentFile);

        downloaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.OVERWRITE", false);
        final ArrayList<String> ignoreMimeTypes = new ArrayList<>();
        ignoreMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.ValraDex.SurahYusuf.extra.UNACCEPTABLE_MIME_TYPES", ignoreMimeTypes);

        this.startService(downloaderIntent);

        // Recorded last, after the downloader has been started. From here on isQueued makes a
        // repeated call for this URL return true at once.
        addDownloading(fromURI);

        return true;
    }

    private void showForegroundNotification(Notification notification) {
        // Called only for a download that is started. The receivers lower the count as tracked
        // downloads end.
        activeDownloads++;
        // Each call uses the same notification id, so there is only ever one download
        // notification. PROGRESS updates replace it through notify with that same id.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Safe to call with null, or before any download has been started, since it returns false in
     * both cases.
     */
    final boolean isQueued(String fromURI) {
        return downloadingSet != null && fromURI != null && downloadingSet.contains(fromURI);
    }

    /**
     * Sends CANCEL to FileDownloader only when the entry is QUEUED or DOWNLOADING, and changes
     * nothing here. The downloader's later CANCELLED broadcast sets the status and lowers the
     * active count.
     */
    public final void cancelDownload(String fromURI) {
        if (cache != null && fromURI != null && fromURI.length() > 0) {
            final CacheItem.Status status = cache.getStatus(fromURI);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent downloadIntent = new Intent("com.ValraDex.SurahYusuf.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(downloadIntent);
            }
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }
    /**
     * Skips an empty name, a missing map, and a name whose save is already running. The intent
     * carries only the file name, so the map is first put into the static caches under that name.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            saverIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
    /**
     * Does nothing when no status or progress change has happened since the last confirmed save,
     * or when currentFile is empty.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }
    /**
     * Both are wall-clock milliseconds. Both start at 0, so this is false until the first status
     * or position change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Called before setCurrentFile replaces the active map. It keeps the outgoing map in caches
     * under its name and starts its save, so its entries can be picked up again later.
     */
    private void persistCurrent() {
        putCache(currentFile, cache);
        saveCache(currentFile);
    }
    /**
     * Skips an empty name and a name that is already loading. Marks the name as loading before
     * starting AudioCacheLoader, so a second request arriving before the reply is ignored.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0 && filename.equals(loadingFilename) == false) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(loaderIntent);
            // A pending load of this same file is now under way, so the saver receivers must not
            // start it a second time.
            if(filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Skips the current file and any file already marked not found in preferences.
     * MERGE_AND_DELETE sends the reply down the merge branch of AudioCacheLoaderReceiver, which
     * folds that file's map together with the active one and then deletes the file.
     */
    public final void loadAndMerge(String filename) {
        if(filename.length() > 0 && isNotFound(this, filename) == false && filename.equals(currentFile) == false) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILENAME", filename);
            loaderIntent.putExtra("com.ValraDex.SurahYusuf.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Cases: the same name as currentFile does nothing. A first file, when currentFile is empty,
     * is selected with merging, so entries gathered before any file was chosen are kept. Any other
     * name first persists the outgoing map and then switches without merging. With no active map,
     * the code goes straight to selectCache without merging.
     */
    public final void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            if(this.cache != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                } else if(this.currentFile == null || this.currentFile.length() <= 0) {
                    // Returns so that the final selectCache call below does not run a second time.
                    selectCache(filename, true);
                    return;
                } else {
                    // Must run before selectCache replaces cache and currentFile, because it saves
                    // under the old name.
                    persistCurrent();
                }
            }
            selectCache(filename, false);
        }
    }
    /**
     * If no map is known for the name, a fresh one is made active, registered under the name and
     * loaded. Otherwise the stored map gets this service's callbacks and becomes active. The
     * LOADED reply for the current file calls this again with merging on.
     */
    private void selectCache(String filename, boolean shouldMerge) {
        final AudioCacheMap cacheMap = getCacheFor(filename);
        // The fresh map is registered before the load starts, so the loader reply's selectCache
        // finds a map under this name.
        if(cacheMap == null) {
            cache = new AudioCacheMap(cacheCapacity(), deleteListener);
            cache.statusCallback = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            // A stored map may have had its callbacks cleared by onDestroy, so they are attached
            // again before it becomes active.
            cacheMap.deleteCallback = deleteListener;
            cacheMap.statusCallback = statusListener;
            // With merging on, the stored map's mergeFrom is called with the outgoing active map.
            // This is skipped when the two are the same object.
            if(shouldMerge && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        currentFile = filename;
    }
    /**
     * Returns null for a null or empty name, and before any map has been stored.
     */
    public static AudioCacheMap getCacheFor(String file) {
        return file != null && file.length() > 0 && caches != null ? caches.get(file) : null;
    }
    /**
     * A null map removes the entry stored under the name, and an empty name is ignored. Empty
     * names are therefore never keys in caches.
     */
    public static void putCache(String file, AudioCacheMap cache) {
        if(file != null && file.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                if(cache != null) {
                    caches.put(file, cache);
                } else {
                    caches.remove(file);
                }
            }
        }
    }
    /**
     * Preference keys take the form "notfound_" followed by the cache file name, in the private
     * preference file "AudioCacheService".
     */
    private static final String NOTFOUND_KEY_PREFIX = "notfound_";
    /**
     * apply() writes the flag asynchronously. Once it is set, loadAndMerge skips the file.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor settings = sharedPreferences.edit();
                if (settings != null) {
                    settings.putBoolean(NOTFOUND_KEY_PREFIX + filename, true);
                    settings.apply();
                }
            }
        }
    }
    /**
     * Returns false for a null or empty name, and for any name that has never been marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if(filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                isNotFound = sharedPreferences.getBoolean(NOTFOUND_KEY_PREFIX + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Returns false if there is no map, if the URL is empty, if there is no connectivity, or if
     * the URL is not cached. Otherwise it returns true before the deletion finishes, and the
     * outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteAudio(final String fromURI) {
        if (cache == null || fromURI == null || fromURI.length() == 0) {
            return false;
        }

        // The file is local, but this check runs anyway, and a false result refuses the delete.
        final boolean canDelete = Connectivity.isAvailable();
        if(canDelete == false) {
            return false;
        }

        if (!cache.isCachedFile(fromURI)) {
            return false;
        }

        // A cached entry with a null or empty path still returns true, without changing the entry.
        final String path = cache.getCachedPath(fromURI);
        if (path != null && path.length() > 0) {
            final File cachedFile = new File(path);
            if (cachedFile.exists()) {
                // The listener runs once FileDeleter finishes with the path. Only a successful
                // delete resets the entry and announces it.
                new FileDeleter(new FileDeleter.DeleteListener() {
                    @Override
                    public final void onDeleted(boolean didDelete) {
                        if(didDelete) {
                            cache.setPersistent(fromURI, false);
                            cache.setStatus(fromURI, CacheItem.Status.READY);
                            broadcastDeleted(fromURI, path);
                        } else {
                            broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                cache.setPersistent(fromURI, false);
                cache.setStatus(fromURI, CacheItem.Status.READY);
            }
        }

        return true;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no active map.
     */
    public final CacheItem getCacheItem(String fromURI) {
        return cache != null ? cache.getCacheItem(fromURI) : CacheItem.empty();
    }

    /**
     * Answers from the map's contains, not from whether a file exists on disk.
     */
    public final boolean isDownloaded(String fromURI) {
        boolean result = false;
        if(cache != null) {
            result = cache.contains(fromURI);
        }
        return result;
    }
    public final boolean isCachedFile(String filename) {
        boolean result = false;
        if(cache != null) {
            result = cache.isCachedFile(filename);
        }
        return result;
    }
    public final String getCachedPath(String fromURI) {
        String result = "";
        if(cache != null) {
            result = cache.getCachedPath(fromURI);
        }
        return result;
    }
    public final String getCacheName(String path) {
        String result = "";
        if (cache != null) {
            result = cache.getCacheName(path);
        }
        return result;
    }
    @Override
    public final CacheItem.Status getStatus(String fromURI) {
        CacheItem.Status result = CacheItem.Status.NONE;
        if(cache != null) {
            result = cache.getStatus(fromURI);
        }
        return result;
    }
    public final String getAudioCacheDir() {
        String result = "";
        if(cache != null) {
            result = cache.getCacheDir();
        }
        return result;
    }
    @Override
    public final int getProgress(String fromURI) {
        // -1 means there is no active map, and it is distinct from any value the map reports.
        int result = -1;
        if(cache != null) {
            result = cache.getProgress(fromURI);
        }
        return result;
    }
    /**
     * Never overwrites an existing file and never passes an autoplay PendingIntent.
     */
    public final boolean download(String fromURI, boolean autoplay) {
        return startDownload(fromURI, false, autoplay, null);
    }
    public final void setPersistent(String filename, boolean persistent) {
        if(cache != null) {
            cache.setPersistent(filename, persistent);
        }
    }
    /**
     * Progress is set on the map directly, so it is stamped here, so that a save becomes due.
     */
    public final void setProgress(String filename, int progress) {
        if(cache != null) {
            cache.setProgress(filename, progress);
            // A new position counts as a change to save, as a status change does.
            lastChangeTime = System.currentTimeMillis();
        }
    }
    public final void setProgressAndStatus(String filename, int progress, CacheItem.Status status) {
        if(cache != null) {
            cache.setProgressAndStatus(filename, progress, status);
            lastChangeTime = System.currentTimeMillis();
        }
    }
    public final void setStatus(String filename, CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(filename, status);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache file other than the current one. SAVED sends the autoplay intent and
     * broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR also release the URL when this instance
     * queued it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A SAVED reply with a missing or empty KEY is ignored.
            if ("com.ValraDex.SurahYusuf.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.KEY");
                if (fromURI == null || fromURI.length() <= 0) {
                } else {
                    final String path = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.PATH");
                    final boolean shouldAutoplay = intent.getBooleanExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent and its flag come back in the updater's reply,
                    // and FileDownloaderReceiver copied them there from the downloader broadcast.
                    if (shouldAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ex) { }
                        }
                    }
                    // Only a URL this instance queued lowers the active count. Others are just
                    // re-broadcast as DOWNLOADED.
                    if (isQueued(fromURI)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromURI);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        activeDownloads--;
                        // Once the last tracked download ends, the cache is saved if it changed,
                        // and stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, path);
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancellation or error for a URL not queued here is ignored, and the active
                // count is left unchanged.
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.KEY");
                if(fromURI != null && fromURI.length() > 0 && isQueued(fromURI)) {
                    if(downloadingSet != null) {
                        downloadingSet.remove(fromURI);
                        if(downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.KEY");
                if(fromURI != null && fromURI.length() > 0 && isQueued(fromURI)) {
                    if(downloadingSet != null) {
                        downloadingSet.remove(fromURI);
                        if(downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Translates FileDownloader broadcasts into this service's state. A reply counts as local when
     * its AUDIO_CACHE_FILENAME tag equals currentFile, or when the active map already holds the
     * URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches. An empty tag matches only while currentFile is also empty.
            final boolean isCurrentFile = (filename != null && filename.equals(currentFile));
            // Not chained with else-if to the following test, but since the actions differ, at
            // most one of the two branches runs.
            if ("com.ValraDex.SurahYusuf.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // For example, a reply tagged "a" while currentFile is "b" is still handled if
                    // the active map contains the URL, and is ignored otherwise.
                    if (isCurrentFile || cache.contains(fromURI)) {
                        final String toPath = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.TO_PATH");
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
                        addDownloading(fromURI);
                        broadcastDownloading(fromURI, toPath);
                    }
                }
            }
            if("com.ValraDex.SurahYusuf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                } else {
                    // Cases: a local tag updates the active map. A foreign tag with the URL
                    // present in the map does both things, updating the map and handing off to the
                    // updater. A foreign tag with the URL absent only hands off to the updater.
                    boolean shouldBroadcast = isCurrentFile || cache.contains(fromURI);
                    if(shouldBroadcast || isCurrentFile == false) {
                        final String finishedPath = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.TO_PATH");
                        if(shouldBroadcast) {
                            // Marks the entry persistent and DOWNLOADED. The status change goes
                            // through statusListener, which stamps lastChangeTime.
                            cache.setPersistent(fromURI, true);
                            cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
                            final boolean shouldAutoplay = intent.getBooleanExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY", false);
                            if (shouldAutoplay) {
                                PendingIntent autoplayIntent = intent.getParcelableExtra("com.ValraDex.SurahYusuf.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException ex) {
                                    }
                                }
                            }
                            // Computed before the URL is removed from the set, because afterwards
                            // isQueued would return false for it.
                            boolean isQueued = isCurrentFile || isQueued(fromURI);
                            if(downloadingSet != null) {
                                downloadingSet.remove(fromURI);
                                if(downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            // Broadcast in every local case, whether or not this download counted
                            // towards the active total.
                            broadcastDownloaded(fromURI, finishedPath);
                            if(isQueued) {
                                activeDownloads--;
                                if(activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveCurrentCache();
                                    stopForeground(true);
                                }
                            }
                        }
                        // A foreign tag needs the tag, the URL and the path all to be non-empty
                        // before the updater is started.
                        if(isCurrentFile == false) {
                            // the download belongs to another cache file, so let the updater record it there
                            final String path = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.TO_PATH");
                            if(filename != null && filename.isEmpty() == false &&
                                    fromURI != null && fromURI.isEmpty() == false &&
                                    path != null && path.isEmpty() == false) {
                                Intent updateIntent = new Intent("com.ValraDex.SurahYusuf.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if(intent != null) {
                                    // Copies every extra of the downloader broadcast, including
                                    // AUTOPLAY and AUTOPLAY_INTENT, and then adds the file name,
                                    // KEY and PATH.
                                    updateIntent.putExtras(intent.getExtras());
                                }
                                updateIntent.putExtra("com.ValraDex.SurahYusuf.extra.AUDIO_CACHE_FILENAME", filename);
                                updateIntent.putExtra("com.ValraDex.SurahYusuf.extra.KEY", fromURI);
                                updateIntent.putExtra("com.ValraDex.SurahYusuf.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                            }
                        }
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                } else {
                    if (isCurrentFile || cache.contains(fromURI)) {
                        final long downloadedBytes = intent.getLongExtra("com.ValraDex.SurahYusuf.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.ValraDex.SurahYusuf.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.TO_PATH");
                        // Only the file name is shown in the notification, and a missing path
                        // shows as "".
                        if(path == null) {
                            path = "";
                        } else {
                            // Cuts at the last '/', or at the last '\\' when there is no '/'. For
                            // example, "/data/audio/12.mp3" becomes "12.mp3".
                            final int slashIndex = path.lastIndexOf('/');
                            final int backSlashIndex = path.lastIndexOf('\\');
                            if(slashIndex >= 0 || backSlashIndex >= 0) {
                                int index = slashIndex >= 0 ? slashIndex : backSlashIndex;
                                path = path.substring(index + 1);
                            }
                        }

                        // Reuses the shared builder, so the text and the progress set here stay in
                        // place until the next update.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();
                        // Uses the same id that startForeground used, so this replaces the
                        // download notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                } else {
                    if (isCurrentFile || cache.contains(fromURI)) {
                        // The status is set for any local reply, even when this instance did not
                        // queue the URL.
                        cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
                        // A local tag counts as queued even if the set no longer holds the URL, so
                        // the active count is lowered in that case too.
                        if (isCurrentFile || isQueued(fromURI)) {
                            if(downloadingSet != null) {
                                downloadingSet.remove(fromURI);
                                if(downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                } else {
                    if (isCurrentFile || cache.contains(fromURI)) {
                        // Like CANCELLED, except that it also reports the error before the URL is
                        // released.
                        cache.setStatus(fromURI, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.ERROR_MESSAGE");
                        // A non-empty message goes out in the ERROR_MESSAGE extra of the ERROR
                        // broadcast, with the URL in FILE. Otherwise FILE is empty.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromURI, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // Lowered under the same rule as CANCELLED. When the count reaches zero, a
                        // save is started and the foreground notification is removed.
                        if (isCurrentFile || isQueued(fromURI)) {
                            if(downloadingSet != null) {
                                downloadingSet.remove(fromURI);
                                if(downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for the name in savingFilename, so a reply for any other name is
     * ignored. All three outcomes clear savingFilename and start the pending load, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.SurahYusuf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // From this point hasUnsavedChanges stays false until the next status or
                    // progress change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The pending load waits until the save has ended, so the loader is not
                    // started while a save is still running.
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A plain LOADED for the current file makes the loaded map active.
     * LOADED with MERGE_AND_DELETE folds that file into the active file and retires it.
     * FILE_NOT_FOUND and ERROR end a plain load with an ERROR broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    final boolean shouldMerge = intent.getBooleanExtra("com.ValraDex.SurahYusuf.extra.MERGE_AND_DELETE", false);
                    // The merge flag in the reply is the one that loadAndMerge set on the loader
                    // intent.
                    if (shouldMerge) {
                        boolean shouldBroadcast = false;
                        // A merge reply for the current file itself is ignored and nothing is
                        // broadcast.
                        if (filename != null && filename.length() > 0 && filename.equals(currentFile) == false) {
                            final AudioCacheMap cache = getCacheFor(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteCallback = deleteListener;
                                    cache.statusCallback = statusListener;
                                    // The loaded map's mergeFrom is called with the active map,
                                    // and the loaded map then becomes active.
                                    if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    AudioCacheService.this.cache = cache;
                                    // Stored under currentFile, not under the merged file's name,
                                    // so the next save of the current file writes the combined
                                    // map.
                                    AudioCacheService.putCache(currentFile, AudioCacheService.this.cache);
                                }

                                // The cache file sits in the app's private files directory. It is
                                // deleted, marked not found, and removed from caches, so
                                // loadAndMerge never asks for it again.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean didDelete) {
                                            // the merged file is removed without further handling
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(filename);
                                }

                                shouldBroadcast = true;
                            }
                        }
                        if (shouldBroadcast) {
                            // Stamped so that the merged result counts as unsaved and the next
                            // save writes it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFile)) {
                        // The loaded map is made active with merging on, so entries set on the
                        // placeholder map while the load was running are folded in.
                        selectCache(filename, true);
                        if(filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after the map has been swapped in, so a repeated loadCache
                        // for this name stays blocked until then.
                        loadingFilename = "";
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                // A cancellation for any name other than the one being loaded is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                // A merge source that is missing is marked not found, so loadAndMerge stops asking
                // for it. A missing plain load reports an error only if it is the load now
                // running.
                final boolean shouldMerge = intent.getBooleanExtra("com.ValraDex.SurahYusuf.extra.MERGE_AND_DELETE", false);
                if(shouldMerge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.ValraDex.SurahYusuf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.ValraDex.SurahYusuf.extra.FILENAME");
                final boolean shouldMerge = intent.getBooleanExtra("com.ValraDex.SurahYusuf.extra.MERGE_AND_DELETE", false);
                // An error during a merge is ignored. The file is not marked, so a later
                // loadAndMerge may try it again.
                if (shouldMerge) {
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Sends ERROR with the path in FILE and no ERROR_MESSAGE extra.
     */
    private void broadcastDownloadFileError(String path) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILE", path);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * The second argument is the file's cached path, and it travels in TO_PATH.
     */
    private void broadcastAlreadyCached(String fromURI, String filename) {
        final Intent alreadyCachedIntent = new Intent();
        alreadyCachedIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyCachedIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", fromURI);
        alreadyCachedIntent.putExtra("com.ValraDex.SurahYusuf.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(alreadyCachedIntent);
    }

    /**
     * FILE is "" here, so listeners cannot tie this error to any particular URL.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * The message goes in ERROR_MESSAGE and the key goes in FILE.
     */
    final void broadcastErrorMessage(final String filename, String message) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ValraDex.SurahYusuf.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * Every broadcast in this class carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
     * list that category as well as the action, or the broadcast will not match.
     */
    void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }
    final void broadcastLoaded(String filename) {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }
    void broadcastDownloading(String fromURI, String filename) {
        final Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", fromURI);
        downloadingIntent.putExtra("com.ValraDex.SurahYusuf.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(downloadingIntent);
    }
    final void broadcastDownloaded(String fromURI, String filename) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", fromURI);
        downloadedIntent.putExtra("com.ValraDex.SurahYusuf.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(downloadedIntent);
    }
    final void broadcastCancelled(String filename) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.ValraDex.SurahYusuf.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }
    /**
     * The URL goes in FROM_URI and the removed file's path in TO_PATH, matching the extras used by
     * the download broadcasts.
     */
    final void broadcastDeleted(String fromURI, String path) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.ValraDex.SurahYusuf.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.ValraDex.SurahYusuf.extra.FROM_URI", fromURI);
        deletedIntent.putExtra("com.ValraDex.SurahYusuf.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }
}
