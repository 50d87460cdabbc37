/*
 * Installs AndromoApplication's notifyForeground as the static foreground listener when the
 * application is set up.
 */
package com.alrebex.songandlyrics.bestapps;

import android.app.Application;

/**
 * Set-up of the application object.
 */
final class ApplicationSetup {

    private ApplicationSetup() {
    }

    // Have the app's moves between foreground and background handled by ForegroundHandler
    static void init(Application application) {
        AndromoApplication.foregroundListener = AndromoApplication::notifyForeground;
    }
}
