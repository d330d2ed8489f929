/*
 * Player types; PodcastPreferences falls back to STREAM when none is stored.
 */
package com.nordelio.duna;

enum PlayerType {
    STREAM,
    DOWNLOAD
}
