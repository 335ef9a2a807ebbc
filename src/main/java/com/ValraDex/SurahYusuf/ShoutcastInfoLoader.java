/*
 * A background task that reads the title tag of a bundled asset through its file descriptor,
 * returning null when the data cannot be read.
 */
package com.ValraDex.SurahYusuf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of an audio file bundled as an asset.
 */
public class ShoutcastInfoLoader extends PendingExpandTask<AssetFileDescriptor> {

    public ShoutcastInfoLoader(StreamInfoLoader.IcyInfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's own bytes, since an asset descriptor can
            // point into a larger file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Both the retriever and the descriptor are closed here whatever the outcome, so
                // the caller hands the descriptor over to the task.
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }
}
