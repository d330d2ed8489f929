package com.nordelio.duna;

/**
 * Told, on the loader's thread, of the tags read from a track; a missing tag is an empty string.
 */
interface TrackTagListener {
    void onTagsLoaded(String title, String album, String artist, String year);
}
