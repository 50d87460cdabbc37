package com.alrebex.songandlyrics.bestapps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {
    public interface ForegroundListener {
        void onForegroundChanged(boolean foreground);
    }

    private static Context appContext;
    private static Resources appResources;
    public static ForegroundListener foregroundListener;

    public static Context getAppContext() {
        return appContext;
    }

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
        // MultiDex.install needs the base context that super.attachBaseContext has just attached,
        // so it must come after that call.
        MultiDex.install(this);
    }

    /**
     * Counts started but not yet stopped activities. It changes from 0 to 1 when the app comes to
     * the foreground and from 1 to 0 when it goes to the background. Moving between the app's own
     * activities starts the next one before the previous one stops, so no background event fires.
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

        // These are set before the setup calls below, so getAppContext() already returns the
        // application context while those calls run.
        appResources = getResources();
        appContext = getApplicationContext();
        StartupTasks.run();
        ApplicationSetup.init(this);

        // Initializing Rating Dialog
        final a.a.a.a_2 rate = a.a.a.a_2.a(this);
        rate.c = 1;
        rate.d = 0;
        rate.e_3 = 1;
        rate.b_3.g_3 = R.string.rate_popup_text;

        // Record the install date on first launch, then count this launch
        boolean firstRun = rate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0) == 0;
        // A stored install date of 0 means none was saved yet, so the current time in milliseconds
        // is written only once.
        if (firstRun) {
            SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // The launch count goes up once per Application.onCreate, which is once per process start,
        // not once per activity.
        Context context = rate.a_5;
        final SharedPreferences.Editor editor = a.a.a.e.a(context);
        editor.putInt("android_rate_launch_times", a.a.a.e.c(rate.a_5) + 1);
        editor.apply();
    }
}
