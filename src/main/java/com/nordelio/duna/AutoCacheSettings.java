package com.nordelio.duna;

final class AutoCacheSettings {

    /** Tracks may be downloaded into the cache. */
    static boolean isEnabled() {
        return true;
    }
}
