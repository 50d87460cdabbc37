/*
 * Checks the application class under Robolectric. The first test checks that the app's start
 * queues the cache service's START request. It also checks that each creation adds one to the
 * rating library's launch counter while the install date, written on the first launch, stays
 * unchanged. The second test checks that an activity going to the background sends the cache
 * service a SAVE_CACHE request with ONLY_IF_CHANGED set.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

import hotchemi.android.rate.AppRate;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchesRecordInstallDateCountAndStartCacheService() throws Exception {
        // Robolectric created the test application before the test ran, so its START request is
        // already queued.
        assertEquals("com.alrebex.songandlyrics.bestapps.AudioCache.action.START",
                shadowOf(app).getNextStartedService().getAction());
        SharedPreferences preferences = app.getSharedPreferences("android_rate_pref_file", 0);
        // Clearing the rating preferences makes the launch counter start from zero, so the loop
        // can expect exactly 1 and then 2.
        preferences.edit().clear().commit();
        // The rating library keeps the context of its first caller, which may be an earlier test's
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // With the static field nulled, the next onCreate must build a new instance, so the counts
        // below come from this test's preferences.
        singleton.set(null, null);

        long installDate = 0;
        for (int launch = 1; launch <= 2; launch++) {
            AndromoApplication application = new AndromoApplication();
            // The base context is attached by hand, so the new instance reads and writes the test
            // application's shared preferences.
            application.attachBaseContext(app);
            application.onCreate();
            assertEquals(launch, preferences.getInt("android_rate_launch_times", 0));
            if (launch == 1) {
                // The first launch's date is kept, and the second pass checks it was not
                // overwritten.
                installDate = preferences.getLong("android_rate_install_date", 0);
            }
            assertEquals(installDate, preferences.getLong("android_rate_install_date", 0));
        }
        // A zero here would mean no install date was ever written.
        assertNotEquals(0, installDate);
    }

    @Test
    public void goingToBackgroundAsksCacheServiceToSave() {
        ShadowApplication shadow = shadowOf(app);
        // Earlier requests, such as the START queued at app start, are dropped, so the next
        // request must come from the stop.
        shadow.clearStartedServices();
        // Setting the only activity up and then stopping it moves the app to the background, which
        // is the trigger under test.
        Robolectric.buildActivity(Activity.class).setup().stop();
        Intent intent = shadow.getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.alrebex.songandlyrics.bestapps.AudioCache.action.SAVE_CACHE", intent.getAction());
        assertTrue(intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.ONLY_IF_CHANGED", false));
    }
}
