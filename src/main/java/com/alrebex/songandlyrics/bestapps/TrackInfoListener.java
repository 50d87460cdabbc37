/*
 * A single-method callback that hands over one lookup's track info.
 */
package com.alrebex.songandlyrics.bestapps;

/**
 * Receives a file's track info, or null when it has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
