/*
 * Runs on the IntentService worker: loads one saved cache file with the service's current capacity
 * and reports the result as a local broadcast whose action ends in the outcome.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file written by AudioCacheSaver into a new cache map and registers it under the
 * file name (AudioCacheService.registerCache), then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheTask {

    static final private String BROADCAST = "com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");
        String outcome;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, fileName, AudioCacheService.getCacheCapacity());
            // If the service is destroyed during the read, the loaded map is dropped rather than
            // registered.
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            outcome = "ERROR";
        }
        broadcast(BROADCAST + outcome, intent);
    }
}
