/*
 * A value holder whose title is fixed at construction; the SHOUTCAST numbers are public fields
 * that the loader fills in afterwards.
 */
package com.ValraDex.SurahYusuf;

/**
 * What the info loaders found about a track: the stream or tag title and, for a SHOUTCAST stream,
 * the server's status line. none() stands for "no metadata" and is compared by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata NONE = new TrackMetadata("");

    private final String streamTitle;
    /** Non-zero while the stream is up. */
    public int status;
    public int currentListeners;
    /** The unique listeners the server reports. */
    public int listenerSlots;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    TrackMetadata(String streamTitle) {
        // A null title becomes empty and any other title is trimmed, so getStreamTitle never
        // returns null.
        this.streamTitle = streamTitle != null ? streamTitle.trim() : "";
    }

    public static TrackMetadata none() {
        return NONE;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
