/*
 * Mutable holder of a track's artist, album and year, each a string.
 */
package com.nordelio.duna;

class TrackInfo {
    String artist;
    String album;
    String year;
}
