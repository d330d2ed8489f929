package com.nordelio.duna;

/**
 * One URL's entry in an audio cache: where its file is, whether it was downloaded, and its state.
 */
class CacheItem {

    enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    String filePath = "";
    boolean downloaded;
    /** Downloaded once, but its file was missing when the cache was loaded. */
    boolean markedNotFound;
    int progress;

    /** The entry of a URL the cache does not know. */
    static CacheItem empty() {
        return EMPTY;
    }
}
