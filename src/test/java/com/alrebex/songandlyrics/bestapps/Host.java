/*
 * Stands in for the Android system when the app runs under Robolectric. The constructor creates
 * the playback and cache services, registers each as the target of a bind, and gives every media
 * source a two-second length. run() alternates idling the main looper with draining the
 * started-service requests. It does this for thirty rounds, with short sleeps so background
 * threads can post their results. deliver() passes a request to an already running service, runs
 * an IntentService's handler synchronously, or creates and starts any other service.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part of running the app under Robolectric: media info for the clips it plays,
 * the services the screen binds, and the delivery of the intents the app starts services with.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * Services that are already alive, keyed by class; requests for them reuse the instance
     * instead of creating another.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    Host() throws Exception {
        // The support library's broadcast manager outlives a test; each test gets its own.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The static instance is cleared by reflection, so the next getInstance builds a new
        // manager.
        instance.set(null, null);
        // The playback service is registered for binds with its START action, and the cache
        // service with a bare intent.
        audio = bound(AudioService.class, new Intent("com.alrebex.songandlyrics.bestapps.audio.action.START"));
        cache = bound(AudioCacheService.class, new Intent());
        // Every data source reports 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        running.put(AudioService.class, audio);
        running.put(AudioCacheService.class, cache);
    }

    private <T extends Service> T bound(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type).create().get();
        intent.setClass(app, type);
        // A bindService with a matching intent receives this instance's binder, so the screen
        // binds the same service the tests hold.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /**
     * Starts the manifest's launcher activity.
     */
    ActivityController<Activity> launch() throws Exception {
        // The launcher activity is found from the manifest rather than named in the code.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // The work the launch started is settled before the controller is returned.
        run();
        return controller;
    }

    /**
     * Runs the main thread's work, background tasks and the started services until all is done.
     */
    void run() throws Exception {
        // This runs a fixed thirty rounds rather than testing for idleness; each ends with a 10 ms
        // sleep, about 300 ms in all, for background threads.
        for (int round = 0; round < 30; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
            }
            Thread.sleep(10);
        }
    }

    private void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = running.get(type);
        if (service != null) {
            // Robolectric lists bind requests among the started services; a bound service is
            // already running.
            if (intent.getAction() != null) {
                service.onStartCommand(intent, 0, 1);
            }
        } else if (IntentService.class.isAssignableFrom(type)) {
            @SuppressWarnings("unchecked")
            IntentService worker = Robolectric.buildService((Class<IntentService>) type, intent).create().get();
            // The method is looked up on IntentService, where it is declared protected, so it can
            // be found and made accessible for any subclass.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(worker, intent);
        } else {
            @SuppressWarnings("unchecked")
            Class<Service> serviceType = (Class<Service>) type;
            // Any other service gets a full create, then startCommand with start id 1.
            Robolectric.buildService(serviceType, intent).create().startCommand(0, 1);
        }
    }
}
