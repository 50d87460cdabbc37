/*
 * Runs a caller's tick every 500 ms on the main thread until stopped, using a Runnable that
 * reposts itself through a Handler.
 */
package com.alrebex.songandlyrics.bestapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the time label while playback is paused. {@link #startBlinking()} is called when playback
 * stops; {@link #stopBlinking()} is called when playback starts.
 */
class StatusBlinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after each tick keeps the loop going, and stopBlinking breaks it by
            // removing the pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    private final Runnable tick;

    /**
     * @param tick run on the main thread at each blink
     */
    StatusBlinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Playback has stopped: starts blinking.
     */
    void startBlinking() {
        // Removing first stops repeated calls from running two loops at once, which would double
        // the tick rate.
        handler.removeCallbacks(loop);
        // The first tick runs at once rather than after a full interval.
        handler.post(loop);
    }

    /**
     * Playback has started: ends the blinking. The caller shows the label again.
     */
    void stopBlinking() {
        handler.removeCallbacks(loop);
    }
}
