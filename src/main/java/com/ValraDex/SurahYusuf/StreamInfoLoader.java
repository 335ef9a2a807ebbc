/*
 * A background task that fetches the status page from the stream's server and parses its
 * comma-separated line into a TrackMetadata. It returns null on a non-200 status, a line with too
 * few fields, a non-numeric field or an I/O error. The connection is disconnected before every
 * return.
 */
package com.ValraDex.SurahYusuf;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTCAST v1 server. The server answers /7.html with one
 * line in the body: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate and song title (the title may hold commas).
 */
public class StreamInfoLoader extends PendingExpandTask<String> {

    public interface IcyInfoLoadListener {
        void onIcyInfoLoaded(TrackMetadata trackMetadata);

        void onIcyInfoLoadFailed();

        void onIcyInfoLoadCancelled();
    }

    public StreamInfoLoader(IcyInfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            // Only the protocol, host and port are kept: a stream on port 8000 with path /stream
            // is asked for /7.html on port 8000, and a URL without a port passes -1, which means
            // the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
            // The server sends the status page only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reading stops early once the task is cancelled.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                }
                // ISO-8859-1 maps every byte to a character, so decoding cannot fail, and fromHtml
                // strips the page's tags; the limit of 7 keeps commas in the title, so
                // 12,1,30,100,9,128,Artist, Song gives the title Artist, Song.
                String[] fields = Html.fromHtml(out.toString("ISO-8859-1")).toString().trim().split(",", 7);
                if (fields.length < 7) {
                    return null;
                }
                TrackMetadata metadata = new TrackMetadata(fields[6]);
                // Each field is trimmed before parsing; a non-number in any field makes the whole
                // result null through the outer catch.
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.status = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.listenerSlots = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
