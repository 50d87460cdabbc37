/*
 * Runs on the IntentService worker as a foreground service. It writes the cache registered under
 * the given file name and reports the result in a local broadcast whose action ends in the
 * outcome.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the cache map registered under a file name (AudioCacheService.registerCache) to that
 * private file, then broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends AudioCacheTask {

    static final private String BROADCAST = "com.alrebex.songandlyrics.bestapps.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Each service uses its own notification id (1 for playback, 2 for the updater, 3 for the
        // saver) so their foreground notifications stay apart.
        showForegroundNotification(3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stands unless the save succeeds, so a file name with no registered map also ends
        // as ERROR.
        String outcome = "ERROR";
        if (cancelled) {
            outcome = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                outcome = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        broadcast(BROADCAST + outcome, intent);
    }
}
