package com.alrebex.songandlyrics.bestapps;

/**
 * How the player screen plays its tracks; sent to AudioService by its ordinal.
 */
public enum PlayerType {
    /** Tracks are played by the audio service, remote ones streamed by URL. */
    STREAM
}
