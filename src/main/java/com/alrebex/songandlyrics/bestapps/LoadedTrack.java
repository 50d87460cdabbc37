/*
 * Holds a song title that never changes, plus a stream server's online flag, listener counts and
 * bitrate, which callers fill in. One shared blank instance marks a lookup that found nothing.
 */
package com.alrebex.songandlyrics.bestapps;

/**
 * What a track info lookup found: the song title, and for a live stream its server's status.
 */
public class LoadedTrack {

    /**
     * The one track that stands for "nothing found"; callers compare with it by reference.
     */
    private static final LoadedTrack EMPTY = new LoadedTrack("");

    private final String songTitle;

    /**
     * 1 when the stream is online, 0 when it is offline.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;

    LoadedTrack(String songTitle) {
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    static LoadedTrack empty() {
        // Always the same instance, so an identity check tells "nothing found" apart from a found
        // track whose title is empty.
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
