/*
 * Starts the audio cache service at app launch, using the application context.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.content.Intent;

/**
 * Work done once when the app starts.
 */
final class StartupTasks {

    private StartupTasks() {
    }

    // Start the audio cache service, so its cache is ready before the first screen binds to it
    static void run() {
        Context context = AndromoApplication.getAppContext();
        // The intent names AudioCacheService explicitly and carries a START action with no data
        // URI.
        context.startService(new Intent("com.alrebex.songandlyrics.bestapps.AudioCache.action.START",
                null, context, AudioCacheService.class));
    }
}
