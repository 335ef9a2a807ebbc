/*
 * Holds the fields of one track and sorts its url into the source kinds AudioService plays from,
 * by string prefix only. Identity is the url alone. The Parcelable pair writes and reads the
 * fields in the same order, so items can travel in intents such as the CURRENT_ITEM extra.
 */
package com.ValraDex.SurahYusuf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a remote URL, an android.resource: or file: URI, an absolute
 * path, or else an asset name (played from the playlist's folder). Duration is in seconds.
 */
public class AudioItem implements Parcelable {

    /**
     * The track-type codes of the *_track_types arrays. A podcast feed entry is expanded into its
     * episodes by Playlist.Expander.
     */
    enum Type {
        AUDIO, LIVE_STREAM, PODCAST_FEED;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** A feed enclosure of a stream playlist type is a live stream; any other is audio. */
        static Type ofMimeType(String mimeType) {
            // Example: "audio/x-mpegurl" or "audio/x-scpls" gives LIVE_STREAM; "audio/mpeg" or
            // null gives AUDIO.
            return mimeType != null && (mimeType.contains("mpegurl") || mimeType.contains("scpls"))
                    ? LIVE_STREAM : AUDIO;
        }
    }

    String title, artist, album, description, url, date;
    int duration;
    Type type = Type.AUDIO;

    AudioItem() {
    }

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is the same track as no other. */
    static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * False when a is null or either url is null.
     */
    static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    /**
     * Only the url is compared; titles and other fields may differ.
     */
    boolean isSameItem(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    boolean isResource() {
        return url != null && url.startsWith("android.resource:");
    }

    boolean isLocalFile() {
        return url != null && (url.startsWith("file:") || url.startsWith("/"));
    }

    /**
     * Example: "ep1.mp3" is an asset; "/sdcard/ep1.mp3" and "file:/sdcard/ep1.mp3" are local
     * files; a url with another scheme, such as "ftp:", is none of the four kinds.
     */
    boolean isAsset() {
        return url != null && !url.contains(":") && !url.startsWith("/");
    }

    /**
     * Only http or https items that are not live streams qualify.
     */
    boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write the fields in the same order createFromParcel reads them; type travels as its
     * name.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(description);
        out.writeString(url);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            // valueOf accepts only a name that writeToParcel wrote.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
