/*
 * Keeps an ordered list of AudioItems with a current index that previous and next move around in a
 * ring, plus playlist-level text and repeat and order settings. Builder copies the parallel track
 * resource arrays; Expander does the same but swaps each podcast feed entry for the feed's
 * episodes, fetched and parsed on the calling thread; FileHandler reads or writes the whole
 * playlist as a JSON file. Expander and FileHandler share one State enum and one rule: once
 * CANCELLED, no later step moves the state again.
 */
package com.ValraDex.SurahYusuf;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index. Built from the track resource arrays
 * (Builder.addTracks), expanded from a podcast feed (Expander) or read from a file (FileHandler).
 */
public class Playlist {
    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum Order {SEQUENTIAL, SHUFFLE}

    enum SortMode {MANUAL}

    enum AdvanceMode {MANUAL}

    /**
     * Shared by all playlists; prepare replaces it so each shuffle sequence starts from a fresh
     * seed.
     */
    private static Random shuffle = new Random();

    String playlistId, title, author, date, description, notes, folder;
    /** The detail activity's class name; classNameHint is its simple name. */
    String className, classNameHint;
    RepeatMode repeatMode = RepeatMode.OFF;
    Order order = Order.SEQUENTIAL;
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track: getCurrentItem then gives null, next in sequential order moves to
     * index 0 and previous moves to the last.
     */
    private int currentIndex = -1;

    /** Starts a new shuffle sequence. */
    static void prepare() {
        shuffle = new Random();
    }

    /** True when an entry of the arrays is a podcast feed, whose episodes are fetched. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // types and files are parallel arrays; the loop stops at the shorter one, and a feed entry
        // with an empty file is not counted. An unknown type name makes valueOf throw
        // IllegalArgumentException.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PODCAST_FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isSamePlaylist(Playlist other) {
        // Identity is the playlistId alone; playlists without an id are never the same, even as
        // one object.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** The same playlist with the same tracks in the same order and the same current track. */
    boolean matches(Playlist other) {
        // Cheap checks first, id, length and current index, before the items are compared
        // pairwise.
        if (!isSamePlaylist(other) || other.size() != size() || other.getCurrentIndex() != getCurrentIndex()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrent(int index) {
        // Needs both, so a currentIndex of -1 or past the end matches no index.
        return index == currentIndex && isValidIndex(index);
    }

    /** Null for an index out of range. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        // Searches by the same isSameItem rule as indexOf, through an AudioItem built from the URL
        // alone.
        return indexOf(new AudioItem(url, null, null, AudioItem.Type.AUDIO));
    }

    /** Steps back one track, from the first to the last. */
    void previous() {
        if (!items.isEmpty()) {
            // Example with 3 items: index 0 or -1 goes to 2, index 2 goes to 1.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /** Steps on one track, from the last to the first; a random one when shuffling. */
    void next(AdvanceMode mode) {
        if (!items.isEmpty()) {
            // Sequential example with 3 items: 2 goes to 0 and -1 goes to 0. Shuffle picks any
            // index, the current one included, so the same track can come again.
            currentIndex = order == Order.SHUFFLE ? shuffle.nextInt(items.size()) : (currentIndex + 1) % items.size();
        }
    }

    static class Builder {
        /**
         * Values copied into the Playlist by build; key becomes playlistId.
         */
        String key, title, author, date, description, notes;
        SortMode sortMode = SortMode.MANUAL;
        Order order = Order.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String detailActivityClassName;
        final List<AudioItem> tracks = new ArrayList<>();

        Builder(Context context) {
        }

        /** One item per entry of the parallel arrays; feed entries stay unexpanded. */
        Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes), titles = res.getStringArray(titlesRes),
                    descriptions = res.getStringArray(descriptionsRes), types = res.getStringArray(typesRes);
            // files drives the loop; titles, descriptions and types need at least as many entries
            // or the index throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                // Feed entries are kept as single PODCAST_FEED items here; Expander.expand instead
                // replaces them with episodes.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /** SortMode MANUAL keeps the tracks in the order they were added. */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = key;
            playlist.title = title;
            playlist.author = author;
            playlist.date = date;
            playlist.description = description;
            playlist.notes = notes;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.className = detailActivityClassName;
            if (detailActivityClassName != null) {
                // Example: "com.x.DetailActivity" gives "DetailActivity"; a name without a dot
                // stays whole because lastIndexOf returns -1.
                playlist.classNameHint = detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1);
            }
            // Copies the track references into a new list, so tracks added to the builder later do
            // not reach this playlist.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Builds a playlist from the parallel track arrays, replacing each podcast feed entry by the
     * episodes of the feed fetched over HTTP. cancel() may be called from another thread; it stops
     * the expansion between items and between reads. A failed fetch or parse builds null.
     */
    static class Expander extends Builder {
        /**
         * volatile so a cancel from another thread is seen by the loops that poll isCancelled.
         */
        private volatile FileHandler.State state = FileHandler.State.STARTED;

        Expander(String playlistId, String title) {
            super(null);
            key = playlistId;
            this.title = title;
        }

        boolean isStarted() {
            return state == FileHandler.State.STARTED;
        }

        boolean isRunning() {
            return state == FileHandler.State.RUNNING;
        }

        boolean isCancelled() {
            return state == FileHandler.State.CANCELLED;
        }

        void cancel() {
            state = FileHandler.State.CANCELLED;
        }

        private void move(FileHandler.State to) {
            // CANCELLED is final: later moves, even to DONE or FAILED, are ignored, so a cancelled
            // expansion never reports success.
            if (state != FileHandler.State.CANCELLED) {
                state = to;
            }
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            move(FileHandler.State.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                    if (type == AudioItem.Type.PODCAST_FEED) {
                        // The whole feed is downloaded before parsing; its episodes take this
                        // entry's place in the track order.
                        readFeed(fetch(files[i]));
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                move(FileHandler.State.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                move(FileHandler.State.FAILED);
            }
            return this;
        }

        @Override
        Playlist build() {
            // Only FAILED yields null; a cancelled expander still builds a playlist from the
            // tracks it had gathered.
            return state == FileHandler.State.FAILED ? null : super.build();
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 throws, so an empty 204 response or an unfollowed
                // redirect fails the expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                // A cancel ends the read early and returns the text read so far; readFeed then
                // stops at once on the same flag without throwing.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Adds one item per RSS item with an enclosure; the channel's title is the album. Tags are
         * matched by local name (author and duration also stand for itunes:author, itunes:duration).
         */
        private void readFeed(String xml) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            boolean isFeed = false;
            String album = null, channelAuthor = null;
            AudioItem item = null;
            // Walks start and end tags in document order; text-bearing tags are read with
            // nextText, which consumes through their end tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("channel".equals(tag)) {
                        isFeed = true;
                    } else if ("item".equals(tag)) {
                        item = new AudioItem();
                    } else if ("enclosure".equals(tag) && item != null) {
                        item.url = parser.getAttributeValue(null, "url");
                        item.type = AudioItem.Type.ofMimeType(parser.getAttributeValue(null, "type"));
                    } else if ("title".equals(tag)) {
                        // A title before the first item names the channel and becomes every
                        // episode's album; only the first such title is kept, so later titles
                        // outside items are ignored.
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.title = text;
                        } else if (album == null) {
                            album = text;
                        }
                    } else if ("author".equals(tag)) {
                        // Same rule as title: inside an item it is the episode's artist, outside
                        // any item only the first one becomes the channel author.
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.artist = text;
                        } else if (channelAuthor == null) {
                            channelAuthor = text;
                        }
                    } else if (item != null && "description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if (item != null && "pubDate".equals(tag)) {
                        item.date = parser.nextText().trim();
                    } else if (item != null && "duration".equals(tag)) {
                        item.duration = seconds(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                    // Items without an enclosure URL are dropped; an item's own author wins over
                    // the channel's.
                    if (item.url != null) {
                        item.artist = item.artist != null ? item.artist : channelAuthor;
                        item.album = album;
                        tracks.add(item);
                    }
                    // Clearing item sends titles and authors met outside any item to the channel
                    // fields again.
                    item = null;
                }
            }
            // A document with no channel tag is rejected unless cancelled, and expand turns that
            // into FAILED.
            if (!isFeed && !isCancelled()) {
                throw new XmlPullParserException("not an RSS feed");
            }
        }

        /** "1:02:03", "62:03" or "3723" seconds; 0 when unreadable. */
        private static int seconds(String duration) {
            int seconds = 0;
            try {
                for (String part : duration.split(":")) {
                    // Each part shifts the total by one base-60 place: "1:02:03" goes 1, 62, 3723.
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                // A non-numeric part, as in "12:3a", makes the whole duration 0 rather than a
                // partial sum.
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. state may be set to CANCELLED
     * from another thread; reading stops between reads and writing leaves the old file.
     */
    static class FileHandler {
        enum State {NEW, STARTED, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * volatile so a cancel from another thread is seen by the read loop; NEW until open
         * succeeds or fails.
         */
        volatile State state = State.NEW;
        /**
         * The file's modification time taken at open.
         */
        long lastModified;
        /**
         * The playlist that write serializes; null for a handler made only to read.
         */
        private final Playlist playlist;
        private File file;

        FileHandler() {
            this(null);
        }

        FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isStarted() {
            return state == State.STARTED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        private void move(State to) {
            if (state != State.CANCELLED) {
                state = to;
            }
        }

        void open(Context context, String filename) throws FileNotFoundException {
            file = new File(context.getFilesDir(), filename);
            if (!file.exists()) {
                // A missing file marks the handler FAILED before throwing, so isFailed can be
                // checked afterwards.
                move(State.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            lastModified = file.lastModified();
            move(State.STARTED);
        }

        /** The playlist in the opened file, or null when cancelled. */
        Playlist readPlaylist(Context context) throws IOException {
            // open must have run first; before it file is null and the stream cannot be opened.
            move(State.RUNNING);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                // Cancel is polled before each 8 KiB read, and the try-with-resources closes the
                // stream on every exit.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // A cancelled read gives null and leaves the state CANCELLED, where a failed one
            // throws.
            if (isCancelled()) {
                return null;
            }
            try {
                Playlist read = fromJson(new JSONObject(out.toString("UTF-8")));
                move(State.DONE);
                return read;
            } catch (JSONException | IllegalArgumentException e) {
                move(State.FAILED);
                throw new IOException(file.getPath(), e);
            }
        }

        /** Writes a temporary file and renames it over the old one. */
        void write(Context context, String filename) throws IOException {
            move(State.RUNNING);
            // The temp file sits next to the target, so the rename stays within one directory.
            File target = new File(context.getFilesDir(), filename), temp = new File(target.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                // write needs a handler built with a playlist, since toJson reads its items.
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                move(State.FAILED);
                throw new IOException(filename, e);
            }
            // Cancel is checked once, after the write and before the rename; a cancel arriving
            // later lets the rename happen, the file is written and the state stays CANCELLED.
            if (isCancelled() || !temp.renameTo(target)) {
                temp.delete();
                throw new InterruptedIOException(filename + " not written");
            }
            move(State.DONE);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put removes a key whose value is null, so null fields are simply
                // absent from the file.
                items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("description", item.description).put("url", item.url)
                        .put("date", item.date).put("duration", item.duration)
                        .put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.playlistId).put("title", playlist.title)
                    .put("author", playlist.author).put("date", playlist.date)
                    .put("description", playlist.description).put("notes", playlist.notes)
                    .put("folder", playlist.folder).put("className", playlist.className)
                    .put("classNameHint", playlist.classNameHint).put("repeatMode", playlist.repeatMode.name())
                    .put("order", playlist.order.name()).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // optString with a null fallback turns those absent keys back into null.
            playlist.playlistId = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.author = json.optString("author", null);
            playlist.date = json.optString("date", null);
            playlist.description = json.optString("description", null);
            playlist.notes = json.optString("notes", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            playlist.classNameHint = json.optString("classNameHint", null);
            // repeatMode, order, items and each item's type and duration are required; a missing
            // one throws JSONException, which readPlaylist turns into IOException.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.order = Order.valueOf(json.getString("order"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.date = o.optString("date", null);
                item.duration = o.getInt("duration");
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}
