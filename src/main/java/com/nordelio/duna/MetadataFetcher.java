/*
 * Callbacks a metadata fetch reports to: an error, or parsed StreamMetadata.
 */
package com.nordelio.duna;

interface MetadataFetcher {

    interface Listener {
        void onError(String html, int code);

        void onMetadata(StreamMetadata metadata);
    }
}
