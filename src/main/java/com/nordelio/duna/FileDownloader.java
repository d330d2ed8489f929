/*
 * Requests queue on the IntentService worker thread and are handled one at a time, while
 * onStartCommand runs first on the main thread and records cancel times in a concurrent map that
 * the worker reads between buffer reads. Each request passes its checks in order: cancelled,
 * already on disk, HTTP status, refused MIME type. Only then is the body streamed into the file.
 * Every outcome, and the progress along the way, goes out as a local broadcast built by
 * broadcast() and sent by send().
 */
package com.nordelio.duna;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, sending the request's
 * ACCEPT_HEADER and refusing its UNACCEPTABLE_MIME_TYPES. Each broadcast carries the request's
 * extras. CANCEL drops the URL's requests made up to its TIMESTAMP, also one that is running.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.nordelio.duna.FileDownloader.";
    private static final String EXTRA = "com.nordelio.duna.extra.";
    /**
     * Progress is broadcast about once per 64 KiB, and again when done reaches total; with full 8
     * KiB reads, a 200 KiB file reports at 64, 128, 192 and 200 KiB.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** When each URL was last cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Runs on the main thread, so a CANCEL reaches a download that is still running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel time is keyed by FROM_URI, so it covers every request for that URL stamped at
        // or before it; without a TIMESTAMP it is now, and a later CANCEL replaces an earlier
        // time.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent is queued like any other, so onHandleIntent sees it too and must skip
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request without TIMESTAMP counts as 0, so any recorded cancel covers it; with a cancel at
     * 1000, a request stamped 900 is dropped and one stamped 1100 is not.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    /**
     * All of the request's extras are copied, so a receiver can match the broadcast to its
     * FROM_URI and TO_PATH.
     */
    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL was already acted on in onStartCommand; there is nothing to download.
        if (request == null || (PREFIX + "action.CANCEL").equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            send(broadcast(request, "CANCELLED"));
            return;
        }
        // An existing file counts as done unless OVERWRITE is set.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(broadcast(request, "DOWNLOADED"));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up go to the catch below, which deletes the file and broadcasts
            // ERROR.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header gives an empty type.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Refused " + mimeType + " from " + fromUri);
            }
            send(broadcast(request, "DOWNLOADING"));
            // This is -1 when the server sends no length, so done never equals total and only the
            // 64 KiB steps are reported.
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                // The loop ends at end of stream or when a cancel is seen after a chunk is
                // written.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        send(broadcast(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                    cancelled = isCancelled(request);
                }
            }
            // A cancelled download leaves no partial file.
            if (cancelled) {
                file.delete();
                send(broadcast(request, "CANCELLED"));
            } else {
                send(broadcast(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            send(broadcast(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Runs on every path once a connection was opened, including errors.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
