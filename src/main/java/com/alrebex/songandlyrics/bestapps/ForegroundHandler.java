/*
 * Static hooks for changes in the app's visibility. Coming to the foreground resumes ads through
 * AdManager; going to the background sends AudioCacheService a request to save the cache.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.content.Intent;

/**
 * What the app does when it comes to the foreground or goes to the background.
 */
final class ForegroundHandler {

    private ForegroundHandler() {
    }

    static void onForeground() {
        AdManager.resume();
    }

    // Ask the cache service to save the cache if it changed
    static void onBackground(Context context) {
        Intent intent = new Intent("com.alrebex.songandlyrics.bestapps.AudioCache.action.SAVE_CACHE",
                null, context, AudioCacheService.class);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.ONLY_IF_CHANGED", true);
        // startService hands the request to the service's onStartCommand and starts the service
        // first if it is not running.
        context.startService(intent);
    }
}
