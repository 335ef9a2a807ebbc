/*
 * A background task that opens a remote URL with MediaMetadataRetriever and wraps the title tag in
 * a TrackMetadata, returning null when the source cannot be read.
 */
package com.ValraDex.SurahYusuf;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a remote audio file.
 */
public class RemoteInfoLoader extends PendingExpandTask<String> {

    public RemoteInfoLoader(StreamInfoLoader.IcyInfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is used for a URL source; the empty map adds no
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, the null return included.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
