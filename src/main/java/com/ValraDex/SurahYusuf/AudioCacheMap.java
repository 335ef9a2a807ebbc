/*
 * Keeps an insertion-ordered map from URL to CacheItem. Every setter goes through item, which adds
 * a missing key and then trims the map with evict. AudioService writes play statuses here and
 * reads cached paths; statusCallback hears each real status change, and deleteCallback hears each
 * file removed by eviction. write and read share one binary layout, which AudioCacheSaver and
 * AudioCacheLoader use to persist the map.
 */
package com.ValraDex.SurahYusuf;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio of one cache file: a CacheItem per URL, oldest first. Downloads are stored
 * under cacheFolder. Past capacity entries, the oldest one that is not persistent (downloaded) is
 * evicted and its file deleted. The methods are synchronized because the savers and loaders read
 * and write maps on their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean didDelete);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** The app's audio cache folder, set at the app's start. */
    static String cacheFolder = "";

    private final int capacity;
    /**
     * Nothing reorders on access, so the first non-downloaded entry is always the oldest one
     * added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public CacheManager.StatusCallback statusCallback;
    public DeleteCallback deleteCallback;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The entry for key, added (and the map trimmed to capacity) when missing. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            evict(key);
        }
        return item;
    }

    /**
     * Walks from the oldest entry, removing non-downloaded entries other than keep until the size
     * is within capacity or the entries run out, so downloaded entries can hold the map over
     * capacity. Example: capacity 2 holding A (downloaded) and B, then C is added: B goes, leaving
     * A and C.
     */
    private void evict(String keep) {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            final CacheItem item = entry.getValue();
            if (!item.downloaded && !entry.getKey().equals(keep)) {
                iterator.remove();
                // The entry is dropped even without a file; the delete and the callback happen
                // only for a non-empty path that exists.
                final File file = new File(item.filePath);
                if (item.filePath.length() > 0 && file.exists()) {
                    final boolean didDelete = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(entry.getKey(), item.filePath, didDelete);
                    }
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when key is a finished download with a path. */
    public synchronized boolean isCachedFile(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    /**
     * A path can be set before the download is marked done, so isCachedFile is the test that the
     * file is usable.
     */
    public synchronized String getCachedPath(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public String getCacheDir() {
        return cacheFolder;
    }

    /** A file in the cache folder for key: its URL's hash, then its last path segment. */
    public String createPath(String key) {
        // Example: a URL ending in "/ep 1.mp3" gives the hex of the key's hashCode, an underscore
        // and "ep_1.mp3"; a URL with no path segment ends in "audio".
        final String name = Uri.parse(key).getLastPathSegment();
        final String safeName = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        return new File(cacheFolder, Integer.toHexString(key.hashCode()) + "_" + safeName).getPath();
    }

    public synchronized void setPath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Adds a missing key, and calls statusCallback only when the status really changes, while this
     * map's lock is still held.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        final CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    }

    /** Takes in other's entries; other's statuses and positions win, and a download is kept. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                final CacheItem from = entry.getValue();
                final CacheItem to = item(entry.getKey());
                // The path and download flag are copied unless this side is downloaded and other's
                // is not. Example: here X is downloaded at /a and in other it is not, at /b: /a
                // stays, but progress and status still come from other.
                if (from.downloaded || !to.downloaded) {
                    to.downloaded = from.downloaded;
                    to.filePath = from.filePath;
                }
                to.progress = from.progress;
                setStatus(entry.getKey(), from.status);
            }
        }
    }

    /**
     * The flag is stored as downloaded, which evict never removes.
     */
    public synchronized void setPersistent(String key, boolean persistent) {
        item(key).downloaded = persistent;
    }

    /**
     * For an unknown key the fresh empty item is not added to the map.
     */
    public synchronized CacheItem getCacheItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The key whose file is at path, or "". */
    public synchronized String getCacheName(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public synchronized int getProgress(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Both changes happen in one lock hold, so no other thread sees only one of them.
     */
    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Writes the entries in order, as read back by read. */
    synchronized void write(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each entry the key, path, downloaded flag, status name
        // and progress.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Entries are added through item, so a file with more non-downloaded entries than capacity
     * loses its oldest ones while loading, and their files are deleted without any callback.
     */
    static AudioCacheMap read(DataInputStream in, int capacity) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }
}
