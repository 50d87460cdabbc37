/*
 * Reads the chosen player type from the app's default shared preferences, where it is stored under
 * player_type as an enum constant's name.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
public class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * The stored player type name, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf needs the stored string to be exactly a PlayerType constant name. Any other text
        // throws IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
