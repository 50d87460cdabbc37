package com.alrebex.songandlyrics.bestapps;

import android.os.Handler;
import android.os.Looper;

/**
 * Blinks the time label while playback is paused. {@link #stop()} is called when playback stops
 * and starts the blinking; {@link #start()} is called when playback starts and ends it.
 */
class StatusBlinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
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
    void stop() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    /**
     * Playback has started: ends the blinking. The caller shows the label again.
     */
    void start() {
        handler.removeCallbacks(loop);
    }
}
