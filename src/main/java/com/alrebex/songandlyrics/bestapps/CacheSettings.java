/*
 * Reads each cache setting fresh on every call, from the default shared preferences of the
 * application context or from the cache folder itself, so a changed setting is seen at once and no
 * state is kept.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's audio cache settings, kept in the app's default preferences.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }

    // Whether downloaded files are kept in the cache
    public static boolean isKeepCache() {
        // Defaults to true when the user has never set it.
        return preferences().getBoolean("keep_cache", true);
    }

    // Whether queued tracks are downloaded without being asked
    public static boolean isAutoDownload() {
        // Defaults to false when the user has never set it.
        return preferences().getBoolean("auto_download", false);
    }

    // Whether the app's cache folder, which holds the downloads, can be written
    public static boolean isWritable() {
        // Checks only the folder's write permission, not its free space.
        return AndromoApplication.getAppContext().getCacheDir().canWrite();
    }
}
