/*
 * A counter-backed source of distinct request codes that can be shared across threads.
 */
package com.alrebex.songandlyrics.bestapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a fresh one on each call, so no pending intent
 * matches an earlier one and comes back with its old extras.
 */
final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodes() {
    }

    static int next() {
        // Starts at 1 and rises by one per call, so codes repeat only after the int range wraps.
        return next.getAndIncrement();
    }
}
