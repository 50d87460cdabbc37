/*
 * Describes one audio cache entry through public, mutable fields: its file path, whether it is
 * pinned, its state and a byte count. A new item starts with an empty path, unpinned, in state
 * NONE with zero bytes.
 */
package com.alrebex.songandlyrics.bestapps;

/**
 * One entry of the audio cache: where a track's file is kept and what is happening to it.
 */
public class CacheItem {

    /**
     * What is happening to a cached track, from download to playback.
     */
    public enum CacheState {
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

    public String filePath = "";

    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean pinned;

    public CacheState state = CacheState.NONE;

    public int bytesDownloaded;

    /**
     * A new blank item, for callers that ask about a track the cache does not hold.
     */
    public static CacheItem empty() {
        // Each call returns a separate instance, so a caller may change the result without
        // affecting other callers.
        return new CacheItem();
    }
}
