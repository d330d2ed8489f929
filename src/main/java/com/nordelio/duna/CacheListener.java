package com.nordelio.duna;

/**
 * Something that follows the audio cache.
 */
interface CacheListener {

    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
