/*
 * Runs on TrackInfoLoader's background thread: it points a MediaMetadataRetriever at the asset's
 * byte range, passes the retriever and listener to reportTags, and then closes the descriptor.
 */
package com.nordelio.duna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset track's tags from its opened file descriptor.
 */
class AssetTagTask extends TrackInfoLoader<AssetFileDescriptor> {

    private final TrackTagListener listener;

    AssetTagTask(TrackTagListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the asset's offset and length are read, because an asset can sit inside a
            // larger file. If this throws, the error is printed and reportTags still runs on a
            // retriever with no source.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        reportTags(retriever, listener);
        try {
            descriptor.close();
        } catch (java.io.IOException ignored) {
        }
        return null;
    }
}
