/*
 * Holds the track from one status lookup, with failed derived from whether that track is null.
 */
package com.alrebex.songandlyrics.bestapps;

/**
 * The result of a live stream's status lookup.
 */
public class StreamInfo {

    /**
     * True when the status page could not be fetched or read.
     */
    public final boolean failed;

    private final LoadedTrack track;

    /**
     * A null track makes a failed result.
     */
    StreamInfo(LoadedTrack track) {
        this.track = track;
        // Because failed is derived from the track, the two can never disagree.
        failed = track == null;
    }

    /**
     * The stream's current song and status, or null when the lookup failed.
     */
    public LoadedTrack getTrackInfo() {
        return track;
    }
}
