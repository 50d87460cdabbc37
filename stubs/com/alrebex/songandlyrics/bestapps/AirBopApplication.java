package com.alrebex.songandlyrics.bestapps;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application base class, which is not rebuilt
 * here: a plain Application.
 */
public class AirBopApplication extends Application {
}
