/*
 * Opens the first URL given in a MediaMetadataRetriever on the task's background thread, then
 * leaves reading, releasing and reporting to reportTags.
 */
package com.nordelio.duna;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL.
 */
class UrlTagTask extends TrackInfoLoader<String> {

    private final TrackTagListener listener;

    UrlTagTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        reportTags(retriever, listener);
        return null;
    }
}
