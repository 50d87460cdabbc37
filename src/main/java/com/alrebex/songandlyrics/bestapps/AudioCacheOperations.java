/*
 * Declares the operations a bound client runs on the audio cache, with each item addressed by the
 * uri it is fetched from.
 */
package com.alrebex.songandlyrics.bestapps;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache service.
 */
public interface AudioCacheOperations {

    /**
     * Told of each state change of a cache item, with the item's uri.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this after each state, progress or kept-flag change with the item's
         * current state, so the state may repeat unchanged; the map's lock is held during the
         * call.
         */
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    void setCurrentFile(String fileName);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemProgress(String fromUri, int bytesDownloaded);

    void setItemStatusWithProgress(String fromUri, int bytesDownloaded, CacheItem.CacheState status);

    boolean download(String fromUri, boolean overwriteMode, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    void mergeAndDelete(String fileName);
}
