/*
 * Gives the cache services a shared lifecycle: a flag set on destruction, a foreground
 * notification for the services that need one, and a local broadcast that echoes every extra of
 * the request.
 */
package com.alrebex.songandlyrics.bestapps;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that read and write cache files on a worker thread: AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater.
 */
abstract class AudioCacheTask extends IntentService {

    /**
     * Set when the service is destroyed; work not yet done then ends as CANCELLED.
     */
    volatile boolean cancelled;

    AudioCacheTask(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before the superclass tears down; it is volatile because it is written here on the
        // main thread while onHandleIntent reads it on the worker thread.
        cancelled = true;
        super.onDestroy();
    }

    // Show the notification that a service started with startForegroundService must show
    final void showForegroundNotification(int id) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // getNotificationChannel exists only from Android O, and the version test short-circuits
        // before it on older systems; the channel is created once and then reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    // Broadcast an outcome locally with the extras of the request
    final void broadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the outcome to the file name and other
        // values they sent.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
