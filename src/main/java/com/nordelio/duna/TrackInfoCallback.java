/*
 * One-method callback through which a TrackInfo is passed on.
 */
package com.nordelio.duna;

interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
