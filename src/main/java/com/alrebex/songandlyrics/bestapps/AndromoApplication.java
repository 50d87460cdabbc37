/*
 * Tracks whether the app has any started activity and reports that foreground state to a single
 * static listener. attachBaseContext installs MultiDex before anything else runs. onCreate then
 * registers lifecycle callbacks that keep a started-activity count, stores the application context
 * and resources in static fields, and runs the startup tasks and setup. notifyForeground routes
 * the state to ForegroundHandler and passes it the stored context.
 */
package com.alrebex.songandlyrics.bestapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    /**
     * Stays null until onCreate assigns it, so getAppContext and notifyForeground(false) see null
     * before then.
     */
    private static Context appContext;
    private static Resources appResources;
    /**
     * Only one listener can be held. When it is null, foreground changes are counted but not
     * reported.
     */
    public static ForegroundListener foregroundListener;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The background branch passes appContext, so it relies on onCreate having already run.
     */
    static void notifyForeground(boolean foreground) {
        if (foreground) {
            ForegroundHandler.onForeground();
        } else {
            ForegroundHandler.onBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Rises in onActivityStarted and falls in onActivityStopped. Example: A starts (1, reports
     * true), B starts (2), A stops (1), B stops (0, reports false). Switching between activities
     * therefore never reports a change.
     */
    public int startedActivityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if ((startedActivityCount == 1) && (foregroundListener != null)) {
                    foregroundListener.onForegroundChanged(true);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if ((startedActivityCount == 0) && (foregroundListener != null)) {
                    foregroundListener.onForegroundChanged(false);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });

        // These are assigned before StartupTasks.run and ApplicationSetup.init, so getAppContext
        // already returns a non-null value during those calls.
        appResources = getResources();
        appContext = getApplicationContext();
        StartupTasks.run();
        ApplicationSetup.init(this);

        // Initializing Rating Dialog
        // Record the install date on first launch, then count this launch
        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(0)
                .setRemindInterval(1)
                .setMessage(R.string.rate_popup_text)
                .monitor();
    }
}
