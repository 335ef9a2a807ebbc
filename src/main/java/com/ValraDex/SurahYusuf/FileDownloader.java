/*
 * Downloads run one after another on the IntentService worker thread, while cancels are recorded
 * on the main thread as they arrive, keyed by source URI with a timestamp. Each download compares
 * its own TIMESTAMP with that record before connecting and after every read, so a cancel stops
 * only requests stamped no later than itself. Every stage goes out as its own broadcast action.
 */
package com.ValraDex.SurahYusuf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts that
 * echo the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). A
 * CANCEL request stops the downloads of its FROM_URI that were requested before it, and a
 * cancelled or failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, so senders must build keys such as FROM_URI, TO_PATH and
     * TIMESTAMP with the same prefix.
     */
    private static final String EXTRA = "com.ValraDex.SurahYusuf.extra.";
    private static final String BROADCAST = "com.ValraDex.SurahYusuf.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.ValraDex.SurahYusuf.FileDownloader.action.CANCEL";
    /** The TIMESTAMP of the latest CANCEL for each FROM_URI. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel reaches a download that
        // onHandleIntent is already running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stamped now, so it stops every request for that URI
            // stamped up to this moment; a later cancel for the same URI replaces the stored time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel is still queued like any intent and reaches onHandleIntent, which ignores it
        // because it carries an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getAction() == null) {
            download(intent);
        }
    }

    private boolean isCancelled(String fromURI, long requestTime) {
        final Long cancelTime = cancelTimes.get(fromURI);
        // Ties count as cancelled. Example: a request stamped 1000 is stopped by a cancel stamped
        // 1000 but not by one stamped 999.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void download(Intent request) {
        final String fromURI = request.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A request without TIMESTAMP counts as time 0, so any cancel already recorded for its URI
        // stops it.
        final long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        // Checked before connecting, so a request cancelled while it waited in the queue opens no
        // connection.
        if (isCancelled(fromURI, requestTime)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any code of 400 or more ends the download with a
            // message naming the code and reason.
            final int code = connection.getResponseCode();
            if (code >= 400) {
                error(request, getString(R.string.download_server_error, code, connection.getResponseMessage()));
                return;
            }
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg"; a missing Content-Type becomes the empty string.
            final String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                error(request, getString(R.string.download_unacceptable_type, type));
                return;
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is what
            // PROGRESS reports as TOTAL_BYTES.
            final long total = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            // The transfer goes to a side file, so TO_PATH only ever holds a whole download.
            final File partial = new File(file.getPath() + ".part");
            final OutputStream out = new FileOutputStream(partial);
            long done = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            try {
                final byte[] buffer = new byte[16384];
                // The cancel check comes after each read and before its write, so a cancel takes
                // effect within one 16 KiB buffer.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(fromURI, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second, the first at once.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        // putExtra changes the request itself, so the byte counts also ride on
                        // every later broadcast of this request, including DOWNLOADED and ERROR.
                        broadcast("PROGRESS", request.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled transfer deletes only its side file, so a file already at TO_PATH stays
            // as it was.
            if (cancelled) {
                partial.delete();
                broadcast("CANCELLED", request);
            } else if (!partial.renameTo(file)) {
                throw new IOException("cannot write " + file);
            } else {
                // This last PROGRESS always carries the full byte count, since the throttled
                // reports may have skipped the final chunks.
                broadcast("PROGRESS", request.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException e) {
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message) {
        // Removes a leftover side file from a failed transfer; the file at TO_PATH is never
        // deleted here.
        new File(request.getStringExtra(EXTRA + "TO_PATH") + ".part").delete();
        broadcast("ERROR", request.putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(String name, Intent request) {
        final Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
