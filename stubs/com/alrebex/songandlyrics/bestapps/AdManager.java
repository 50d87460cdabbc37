/*
 * Every method body is empty, and the private constructor prevents instances.
 */
package com.alrebex.songandlyrics.bestapps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public final class AdManager {

    private AdManager() {
    }

    // The ad layout stays empty
    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
