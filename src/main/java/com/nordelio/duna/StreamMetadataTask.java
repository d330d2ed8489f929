/*
 * Works on the task's background thread: the status page's whole body is read in 4 KiB chunks,
 * decoded as UTF-8 and parsed. The listener is then called on that same thread, unless the task
 * was cancelled meanwhile.
 */
package com.nordelio.duna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, "7.html" beside the stream, and reports what it says;
 * StreamMetadata.empty() when the page cannot be had.
 */
class StreamMetadataTask extends TrackInfoLoader<String> {

    interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        StreamMetadata metadata;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // getInputStream throws for 4xx and 5xx answers, so those end in the catch below.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                metadata = StreamMetadata.parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            metadata = StreamMetadata.empty();
        }
        if (!isCancelled()) {
            listener.onMetadataLoaded(metadata);
        }
        return null;
    }
}
