package com.nordelio.duna;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The background task behind the track-info dialog. Each loader reports from its own thread, and
 * a cancelled one reports nothing.
 */
abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, Void> {

    /**
     * Reads title, album, artist and year from the source the retriever was set to, and releases
     * it. A source the retriever cannot read gives empty tags.
     */
    void reportTags(MediaMetadataRetriever retriever, TrackTagListener listener) {
        String[] tags = {"", "", "", ""};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        try {
            for (int i = 0; i < keys.length; i++) {
                String tag = retriever.extractMetadata(keys[i]);
                tags[i] = tag != null ? tag : "";
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (!isCancelled()) {
            listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
