/*
 * Turns a millisecond count into an "m:ss" label, dropping partial seconds; minutes are never
 * folded into hours, so 3 600 000 ms gives "60:00".
 */
package com.alrebex.songandlyrics.bestapps;

import java.util.Locale;

/**
 * Formats track times for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A time in milliseconds as minutes and seconds, e.g. 61000 as "1:01".
     */
    static String format(int ms) {
        // Integer division drops the fraction, so 61 999 ms gives 61 seconds, which is 1 minute
        // and 1 second, "1:01".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
