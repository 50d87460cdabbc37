/*
 * Runs on the IntentService worker as a foreground service so that a download finished for a cache
 * other than the current one is still recorded. The map is taken from the registry, else loaded
 * from its file, else created empty; then the item is marked and the whole map saved.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, downloaded to PATH) in a cache that is not the current one:
 * the cache registered under AUDIO_CACHE_FILENAME, else that file, else a new cache. It saves the
 * cache to that file and broadcasts SAVED, CANCELLED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends AudioCacheTask {

    static final private String ACTION_SET_DOWNLOADED = "com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final private String BROADCAST = "com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is ignored and gets no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.KEY");
        String outcome = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.getCacheCapacity());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                // The path is set before the kept flag and the state, so listeners of a registered
                // map already see the path with each report.
                map.setPath(key, intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.PATH"));
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // Saving a live registered map also writes any other changes made to it, not just
                // this item.
                map.save(this, fileName);
                outcome = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        broadcast(BROADCAST + outcome, intent);
    }
}
