package com.alrebex.songandlyrics.bestapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service used to manage access to the audio cache and its downloads
public class AudioCacheService extends Service implements AudioCacheOperations {

    /**
     * An empty name means the cache in memory belongs to no file yet. setCurrentFile merges such a
     * cache into the next one instead of saving it.
     */
    private String currentFileName = ""; // File name the current cache is associated with

    // File names of the outstanding load and save operations, used to
    // refuse starting another one until the first has completed.
    private String loadingFileName;
    private String savingFileName;
    private String queuedFileName = ""; // The file name to be loaded after the current save operation completes

    /**
     * Set by every status change, by a finished load and by a merge. It is compared with
     * lastSaveTime in hasChangedSinceSave.
     */
    private long lastChangeTime; // Time the cache was last updated
    private long lastSaveTime; // Time the cache was last saved

    private AudioCacheOperations.StatusListener statusListener;
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * This counts calls to showForegroundNotification. It is decremented when tracked downloads
     * finish, are cancelled or fail.
     */
    private int activeDownloads; // Number of downloads holding the foreground notification

    private AudioCacheLoaderReceiver loaderReceiver; // Receives the messages from the AudioCacheLoader
    private AudioCacheSaverReceiver saverReceiver; // Receives the messages from the AudioCacheSaver
    private AudioCacheUpdaterReceiver updaterReceiver; // Receives the messages from the AudioCacheUpdater
    private FileDownloaderReceiver downloaderReceiver; // Receives the messages from the FileDownloader

    private Set<String> pendingDownloads; // URIs of downloads started through this service

    /**
     * Every map created here gets the same capacity, which getCacheCapacity exposes.
     */
    private static final int capacity = 1024; // Maximum number of items in this cache

    // Listener that reports the results of file deletions in the cache map
    private AudioCacheMap.DeleteCallback mapListener = (fromUri, path, success) -> {
        // Deletions done by the map itself report through these same broadcasts as deleteCache.
        if (success) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    private AudioCacheMap cacheMap = new AudioCacheMap(capacity, mapListener);   // List with details of where each cached item is in the device file system

    /**
     * Static, so cache maps outlive any one service instance. It is created on first registration
     * and is null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // Map file names to all cache map objects active in memory

    // Listener that broadcasts status changes of cache items
    private AudioCacheOperations.StatusListener statusChangeListener = (fromUri, status) -> {

        // Reset last changed time when we receive a change message
        lastChangeTime = System.currentTimeMillis();

        // Output notification when cache status changes
        Intent intent = new Intent();
        intent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.STATUS", status.name());
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    };

    // Switch from currently loaded cache to new one
    private void switchCache(String fileName, boolean mergeCurrent) {

        // Attempt to find cache in memory
        AudioCacheMap foundMap = getCache(fileName);

        // See if we found the item already loaded
        if (foundMap == null) {

            // Create new cache map
            AudioCacheMap currentMap = cacheMap;
            cacheMap = new AudioCacheMap(capacity, mapListener);
            // A cache that is not in memory receives its file's entries from the loader
            // asynchronously. Until then it holds the entries of the current map when they are to
            // be merged, and the loaded map takes them in on LOADED.
            if (mergeCurrent && currentMap != null) {
                cacheMap.merge(currentMap);
            }
            cacheMap.statusListener = statusChangeListener;

            // Register new cache in memory
            registerCache(fileName, cacheMap);

            // Start background task to load new cache into memory
            loadCache(fileName);
        } else {

            // Use found map
            foundMap.deleteCallback = mapListener;
            foundMap.statusListener = statusChangeListener;

            // Merge the current cache if needed
            if (mergeCurrent && cacheMap != null && foundMap != cacheMap) {
                // The direction matters: entries flow from the map in use into the map found in
                // the registry, and the found map is the one that stays active.
                foundMap.merge(cacheMap);
            }
            cacheMap = foundMap;
        }

        // Remember the file name of the active cache
        currentFileName = fileName;
    }

    /**
     * The flag lives in private preferences under "notfound_" plus the file name. This class only
     * ever sets it to true, so once marked, mergeAndDelete skips that name from then on.
     */
    private static boolean isNotFound(Context context, String fileName) {

        boolean returnValue = false;

        // Validate parameters
        if (fileName != null && fileName.length() > 0) {

            // Attempt to retrieve preferences
            SharedPreferences savePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (savePrefs != null) {

                // Retrieve not found state
                returnValue = savePrefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return returnValue;
    }

    private static void markNotFound(Context context, String fileName) {

        // Validate parameters
        if (fileName != null && fileName.length() > 0) {

            // Attempt to retrieve preferences
            SharedPreferences savePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (savePrefs != null) {

                // Save preferences
                SharedPreferences.Editor saveEditor = savePrefs.edit();

                if (saveEditor != null) {

                    // apply writes in the background, so a process that dies right after this call
                    // may lose the flag.
                    saveEditor.putBoolean("notfound_" + fileName, true);
                    saveEditor.apply(); // i.e., non-blocking save of preferences
                }
            }
        }
    }

    // Return one of the cache maps associated with a given file name
    public static AudioCacheMap getCache(String fileName) {

        // Returns null for a null or empty name, for an unknown name, and before any cache has
        // been registered.
        AudioCacheMap returnMap = null;

        if (fileName != null && fileName.length() > 0) {

            if (cacheMaps != null) {

                returnMap = cacheMaps.get(fileName);
            }
        }
        return returnMap;
    }

    // Returns the number of entries that can be stored in one cache
    static int getCacheCapacity() {
        return capacity;
    }

    // Add an cache map instance to the list for later retrieval, or remove it when the map is null
    public static void registerCache(String fileName, AudioCacheMap map) {

        // Validate parameters
        if (fileName != null && fileName.length() > 0) {

            if (cacheMaps == null) {
                // ConcurrentHashMap rejects null keys and values. The checks here keep both
                // non-null: an empty name is ignored and a null map means removal.
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    // Removing an absent name does nothing.
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    // Whether the cache changed after it was last saved
    private boolean hasChangedSinceSave() {
        // Both times start at 0, so a fresh service reports no change until a status change stamps
        // lastChangeTime. Example: a change at 1000 with the last save at 900 gives true.
        return lastChangeTime > lastSaveTime;
    }

    // Save the current cache if it has changed
    private void saveCurrentIfChanged() {

        if (hasChangedSinceSave()) {

            // Send save message to service
            startSaving(currentFileName, cacheMap);
        }
    }

    // Register the current cache then save it
    private void saveCurrentCache() {

        // Always pass cache when it needs to be saved in case it was
        // not previously registered
        registerCache(currentFileName, cacheMap);
        // Registering first means the map can be found under currentFileName even if it was never
        // registered before.
        saveCache(currentFileName);
    }

    // Request save of the current cache under the given file name
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    // Start save operation if not already in progress
    private void startSaving(String fileName, AudioCacheMap cacheMap) {

        // Command valid?
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {

            // Skip if a save of this file is already in progress
            if (!fileName.equals(savingFileName)) {

                // Set up the intent this task will start with
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Add necessary values
                registerCache(fileName, cacheMap); // Make sure the cache is registered
                // The intent carries only the file name and not the map. That is why the map is
                // placed in the static registry under that name just before this.
                intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME", fileName);
                // Only the most recent save is tracked. If a save for another file starts first,
                // the completion broadcast for the earlier file no longer matches and is ignored.
                savingFileName = fileName;

                // Start the saver as a foreground service
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /*
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is built for each bind and wraps this service so clients can call the
        // AudioCacheOperations methods directly.
        return new LocalServiceBinder<>(this);
    }

    /*
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // This id must match the one the notification builder uses, or foreground
            // notifications would have no channel on Android O and later.
            String channelId = "audio_cache";

            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Download progress is kept off the lock screen, and badges, lights and vibration are
            // turned off.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create the cache map when there is none yet
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

            // Create new cache map
            cacheMap = new AudioCacheMap(capacity, mapListener);
        }

        // Always register the listener for updates
        cacheMap.statusListener = statusChangeListener;

        // Each receiver is created once and registered locally. onDestroy unregisters it and sets
        // the field back to null.
        if (downloaderReceiver == null) {

            // Create intent filter for downloader message types
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                // Register receiver with the broadcast manager
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        downloaderFilter);
            }
        }

        if (saverReceiver == null) {

            // Create filter for saver message types
            IntentFilter saverFilter = new IntentFilter(
                    "com.alrebex.songandlyrics.bestapps.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.alrebex.songandlyrics.bestapps.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.alrebex.songandlyrics.bestapps.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Attempt to create a receiver
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                // Register our receiver
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        saverFilter);

                // Make sure the saving file name is blank to start
                savingFileName = "";
            }
        }

        // Loader receiver
        if (loaderReceiver == null) {

            IntentFilter loaderFilter = new IntentFilter("com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Attempt to create a receiver
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                // Register our receiver
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        loaderFilter);

                // Make sure the loading file name is blank to start
                loadingFileName = "";
            }
        }

        // Updater receiver
        if (updaterReceiver == null) {

            // Create intent filter for updater message types
            IntentFilter updaterFilter = new IntentFilter(
                    "com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                // Register receiver with the broadcast manager
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        updaterFilter);
            }
        }
    }

    /*
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {

        // Remove receivers
        if (downloaderReceiver != null) {

            // Receivers are unregistered before cacheMap is set to null below. The receivers call
            // cacheMap.contains without a null check, so they must never run after that point.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {

            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Set saving file name to blank
            savingFileName = "";
        }
        if (loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // Set loading file name to blank
            loadingFileName = "";
        }
        if (updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The receivers are already unregistered here, so the SAVED broadcast for this save never
        // reaches this instance and lastSaveTime is not updated by it.
        saveCurrentIfChanged();

        // Cache should not be pointing at anything after all the
        // items are saved
        if (cacheMap != null) {
            // The map outlives this service in the static registry. Detaching both listeners stops
            // the map from calling back into a destroyed service, since those lambdas capture it.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /*
     * @see android.app.Service#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // Start request?
        if (action.equals("com.alrebex.songandlyrics.bestapps.AudioCache.action.START")) {

            // Nothing to do other than start the service
        } else if (action.equals("com.alrebex.songandlyrics.bestapps.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

            // Use current file name if nothing passed
            if (fileName == null || fileName.length() == 0) {
                // Falls back to the current file. If there is none, fileName stays null or empty
                // and the save or load below does nothing.
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED unset, the cache is saved even when nothing changed since the
            // last save.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.alrebex.songandlyrics.bestapps.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

            // Use current file name if nothing passed
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Unlike setCurrentFile, this loads into memory without changing which cache is
            // current.
            loadCache(fileName);
        } else if (action.equals("com.alrebex.songandlyrics.bestapps.AudioCache.action.SET_ITEM")) {

            // Not handled through intents
        } else if (action.equals("com.alrebex.songandlyrics.bestapps.AudioCache.action.DOWNLOAD")) {

            // Accept URI
            String fromUri = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI");

            // Request force on start?
            boolean overwriteMode = intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.OVERWRITE", false);

            // Accept autoplay indicator
            boolean autoplay = intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY", false);

            // Accept intent used when autoplay is true
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY_INTENT");

            // Do the download
            download(fromUri, overwriteMode, autoplay, autoplayIntent);
        } else if (action.equals("com.alrebex.songandlyrics.bestapps.AudioCache.action.DELETE")) {

            // Delete request event
            String fromUri = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI");

            // Do the delete
            deleteCache(fromUri);
        }

        // Do not restart the service when it is killed
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public final void setCurrentFile(String fileName) {

        // Validate parameters
        if (fileName.length() > 0) {

            // Attempt to merge if there is a current cache
            boolean mergeCurrent = false;
            if (cacheMap != null) {
                // Asking for the cache already in use returns early, so its entries are never
                // merged into themselves. fileName must not be null, because length() is called on
                // it above.
                if (fileName.equals(currentFileName)) {
                    // Do nothing if we are setting current to the cache that already applies
                    return;
                }
                // A cache with no file name yet has nowhere to be saved, so its entries are merged
                // into the cache being switched to instead of being dropped.
                mergeCurrent = true;

                // Save current cache file name
                if (currentFileName != null && currentFileName.length() > 0) {

                    saveCurrentCache();
                    // A named cache is saved under its own file, so merging it into the next cache
                    // as well would copy its entries into two files.
                    mergeCurrent = false;
                }
            }

            // Load the given cache
            switchCache(fileName, mergeCurrent);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {

        // Pass status update to cache
        if (cacheMap != null) {
            cacheMap.setState(fromUri, status);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int bytesDownloaded) {

        // Pass progress update to cache
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, bytesDownloaded);
        }
    }

    @Override
    public final void setItemStatusWithProgress(String fromUri, int bytesDownloaded, CacheItem.CacheState status) {

        // Pass progress update to cache
        if (cacheMap != null) {
            cacheMap.setProgressAndState(fromUri, bytesDownloaded, status);
        }
    }

    public final void setItemDownloaded(String fromUri, boolean downloaded) {

        // Pass downloaded flag to cache
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final boolean download(String fromUri, boolean overwriteMode, boolean autoplay, PendingIntent autoplayIntent) {

        // Nothing to do when this download is already pending
        if (isPending(fromUri)) {
            // A URI already pending returns true without counting another download or showing a
            // notification.
            return true;
        }

        // Abort when cache not established
        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }

        // Check for the file in local storage for this item if not in overwrite mode
        if (!overwriteMode && cacheMap.isCached(fromUri)) {

            // Get the full file name
            String fullPath = cacheMap.getPath(fromUri);
            // A cached entry whose file has vanished falls through to a fresh download. Only an
            // entry whose file still exists ends with READY.
            File tempFile = new File(fullPath);

            // Skip the download if the file exists
            if (tempFile.exists()) {

                // Update item in cache to document downloaded file without
                // launching download thread.
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                // This reports success without going through FileDownloader, so no DOWNLOADING or
                // DOWNLOADED broadcast follows for this URI.
                broadcastAlreadyInCache(fromUri, fullPath);

                return true;
            }
        }

        // Abort if cache writes are prohibited
        if (!CacheSettings.isWritable()) {
            // The QUEUED state below is only set once writing is known to be allowed.
            return false;
        }

        // Bring up a notification the user will see and tell Android to keep the service
        // running as long as this notification is visible. Only a download that goes ahead is
        // counted, since only its end releases the count.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        // Update item in cache to document that we will use the queued state
        // until the download operation processes the request.
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

        // Make sure the directory exists
        File file = new File(cacheMap.getDirectory());
        // The result of mkdirs is ignored. An existing directory and a failed creation are treated
        // alike here.
        file.mkdirs();

        // Update the path information to the name that should be used to store this file
        String newPath = cacheMap.makePath(fromUri);

        // Set the path the URI content will be saved to
        cacheMap.setPath(fromUri, newPath);

        // Set up the intent this task will start with
        Intent intent = new Intent(this, FileDownloader.class);

        // Add necessary values
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI", fromUri);
        // The path is read back from the map just after makePath and setPath, so the downloader
        // writes to the path the map records.
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver compares this name with currentFileName to decide whether the
        // download belongs to the current cache.
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.OVERWRITE", false);

        // Reject HTML responses
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        // A response with this MIME type is listed as unacceptable to the downloader.
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.alrebex.songandlyrics.bestapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        // Start service
        startService(intent);

        // Mark the download as pending
        addPendingDownload(fromUri);

        // Return download value
        return true;
    }

    @Override
    public final String getCacheDirectory() {

        String cacheDirectory = "";

        if (cacheMap != null) {

            // Return cache directory
            cacheDirectory = cacheMap.getDirectory();
        }

        return cacheDirectory;
    }

    @Override
    public final boolean deleteCache(String fromUri) {

        // Return value
        boolean proceeded = false;

        // Abort when cache update not possible
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isWritable()) {

            // True is returned whenever the item is cached and the checks above pass, even when
            // the path is empty. It only means the deletion was started, not that it finished.
            if (cacheMap.isCached(fromUri)) {

                // Get the full file name
                final String path = cacheMap.getPath(fromUri);

                if (path != null && path.length() > 0) {

                    // Attempt to delete file
                    File file = new File(path);

                    if (file.exists()) {

                        // The file is deleted asynchronously. State changes and broadcasts happen
                        // in the callback once the outcome is known.
                        new FileDeleter(success -> {

                            // Update item in cache to document that file has been deleted
                            if (success) {

                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {

                        // Update item in cache to document that file has been deleted
                        cacheMap.setDownloaded(fromUri, false);
                        // A file already missing from disk is recorded as not downloaded with no
                        // DELETED broadcast.
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }

                // Proceeded with operation
                proceeded = true;
            }
        }

        return proceeded;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {

        CacheItem item;

        // With no map, a blank item from CacheItem.empty() is returned instead of null. The path
        // and file name getters below return "" in the same case.
        if (cacheMap != null) {

            // Attempt to return cache item
            item = cacheMap.getItem(fromUri);
        } else {

            // Return blank slot otherwise
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final boolean containsItem(String fromUri) {

        boolean contains = false;

        if (cacheMap != null) {

            // Inquire if cache item exists
            contains = cacheMap.contains(fromUri);
        }
        return contains;
    }

    @Override
    public final boolean isCached(String fromUri) {

        boolean contains = false;

        if (cacheMap != null) {

            // Inquire if the item is cached
            contains = cacheMap.isCached(fromUri);
        }
        return contains;
    }

    @Override
    public final String getFilePath(String fromUri) {

        String filePath = "";

        if (cacheMap != null) {

            // Get file path
            filePath = cacheMap.getPath(fromUri);
        }
        return filePath;
    }

    @Override
    public final String getFileName(String fromUri) {

        String fileName = "";

        if (cacheMap != null) {

            // Get file name
            fileName = cacheMap.getFileName(fromUri);
        }
        return fileName;
    }

    // Broadcast that a cache file has been loaded
    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast that a load or save of a cache file was cancelled
    final void broadcastCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast a generic error
    final void broadcastError() {

        // Send error message
        Intent intent = new Intent();
        intent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra, so listeners cannot tie it to a particular
        // cache or download.
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast an error with a message
    final void broadcastErrorMessage(String fromUri, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast that a file has been downloaded
    final void broadcastDownloaded(String fromUri, String path) {

        Intent intent = new Intent();
        intent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI", fromUri);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast that a file was already in the cache
    private void broadcastAlreadyInCache(String fromUri, String path) {

        Intent intent = new Intent();
        intent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI", fromUri);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    // Broadcast that a cached file has been deleted
    final void broadcastDeleted(String fromUri, String path) {

        Intent intent = new Intent();
        intent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI", fromUri);
        intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void mergeAndDelete(String fileName) {

        // Quietly ignore requests made to process filenames known not to exist
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {

            // Set up the intent this task will start with
            Intent intent = new Intent(this, AudioCacheLoader.class);

            // Add filename with instruction to merge and delete the cache
            intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME", fileName);
            // The loader result comes back as LOADED with this flag, and AudioCacheLoaderReceiver
            // then merges that file into the current cache and deletes it instead of switching to
            // it.
            intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.MERGE_AND_DELETE", true);

            // Start the loader
            startService(intent);
        }
    }

    // Load cache into memory
    final void loadCache(String fileName) {

        // Command valid?
        if (fileName != null && fileName.length() > 0) {

            // Return early if already in progress
            if (!fileName.equals(loadingFileName)) {

                // Set up the intent this task will start with
                Intent intent = new Intent(this, AudioCacheLoader.class);

                // Add filename
                intent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME", fileName);

                // Start task
                loadingFileName = fileName;
                // loadingFileName is set before the loader starts, so a second request for the
                // same file is refused until LOADED, FILE_NOT_FOUND, CANCELLED or ERROR clears it.
                startService(intent);

                // Reset queued file name
                if (fileName.equals(queuedFileName)) {
                    // A load for the queued name has just started, so it must not be started a
                    // second time after the next save.
                    queuedFileName = "";
                }
            }
        }
    }

    // Receiver for the messages from the AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /*
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // With MERGE_AND_DELETE set, results are matched by file name, not by loadingFileName,
            // so they do not disturb a normal load in progress.
            String action = intent.getAction();

            // Cache loaded
            if ("com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Accept status type message
                final String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

                // A normal LOADED result is acted on only when its file is still the current one.
                // A result for a file that is no longer current changes nothing.
                if (fileName != null && fileName.length() > 0) {

                    // Grab merge and delete intent
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.MERGE_AND_DELETE", false);

                    // Are we merging and deleting, i.e. not actually loading?
                    if (mergeAndDelete) {

                        // Quietly ignore requests for the current cache
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // The merged content comes from the registry, not from the intent, so
                            // the loader's map must be registered under this file name by the time
                            // LOADED arrives.
                            AudioCacheMap loadedMap = getCache(fileName);

                            // Merge the cache
                            if (loadedMap != null) {

                                // Merge ... can always assume cache has been at least created in memory
                                if (loadedMap != null) {
                                    loadedMap.deleteCallback = mapListener;
                                    loadedMap.statusListener = statusChangeListener;

                                    // Merge in elements
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                    // The map loaded from the other file absorbs the entries of
                                    // the map in use and then becomes the current map. Entries
                                    // from both files end up in one map that is kept under
                                    // currentFileName.
                                    cacheMap = loadedMap;

                                    // Register the merged cache under the current file name
                                    registerCache(currentFileName, cacheMap);
                                }

                                // Get the file name and delete data file if it exists
                                File deleteFile = getFileStreamPath(fileName);
                                final String path = deleteFile.getAbsolutePath();

                                // The deletion outcome is ignored. The file is marked not found
                                // below whether or not the delete succeeds.
                                if (deleteFile.exists()) {

                                    new FileDeleter(success -> {

                                    }).execute(path);
                                }

                                // Mark the file's absence in storage
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove the merged cache from the register
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    // The other file's name is dropped from the registry so its
                                    // map is reachable only as the current cache from now on.
                                    cacheMaps.remove(fileName);
                                }

                                // Reset last changed time when we receive a change message
                                lastChangeTime = System.currentTimeMillis();

                                // A merge only happens when the loaded map is in the registry
                                // under fileName. When it is missing, the data file is left on
                                // disk, nothing is marked not found and no LOADED broadcast goes
                                // out.
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {

                        // Update files association
                        switchCache(fileName, true);

                        // Reset queued file name
                        if (fileName.equals(queuedFileName)) {
                            // The cache is in memory now, so a load queued for the same file would
                            // only repeat work.
                            queuedFileName = "";
                        }

                        // Reset last changed time when we receive a change message
                        lastChangeTime = System.currentTimeMillis();

                        // Stamping lastChangeTime just above marks the cache as changed, so the
                        // next saveCurrentIfChanged writes out entries merged in during
                        // switchCache.
                        broadcastLoaded(fileName);

                        // Clear loading file name since we are loaded
                        loadingFileName = "";
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // Accept status type message
                final String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

                // Grab merge and delete intent
                boolean mergeAndDelete = intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.MERGE_AND_DELETE", false);

                // Mark the file not found if this is a merge operation
                if (mergeAndDelete) {

                    // Mark the file's absence in storage
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {

                    // Send error message
                    broadcastError();

                    // Clear loading file name since we are done loading
                    loadingFileName = "";
                }
            } else if ("com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Accept status type message
                String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

                // Handle current file load request
                if (fileName != null && fileName.equals(loadingFileName)) {

                    // Send cancelled message
                    broadcastCancelled(fileName);

                    // Clear loading file name since we are done loading
                    loadingFileName = "";
                }
            } else if ("com.alrebex.songandlyrics.bestapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Accept status type message
                final String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

                // Grab merge and delete intent
                boolean mergeAndDelete = intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.MERGE_AND_DELETE", false);

                // Handle current file load request
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {

                    // Send error message
                    broadcastError();

                    // Clear loading file name since we are done loading
                    loadingFileName = "";
                }
            }
        }
    }

    // Receiver for the messages from the AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /*
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every outcome for the file in savingFileName clears it and starts any queued load.
            // Only SAVED stamps lastSaveTime, so after a cancelled or failed save the cache still
            // counts as changed and will be saved again.
            String action = intent.getAction();

            // Cache saved
            if ("com.alrebex.songandlyrics.bestapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // Accept status type message
                String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

                // Handle current file save request
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Remember the time of the save
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast that the cache was saved
                    Intent writeIntent = new Intent();
                    writeIntent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.SAVED");
                    writeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    writeIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(writeIntent);

                    // Clear saving file name since the save request is over
                    savingFileName = "";

                    // Check if a cache load is waiting for the save to complete
                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        // Load that cache now
                        loadCache(queuedFileName);

                        // Reset file name
                        queuedFileName = "";
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // Accept status type message
                String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

                // Handle current file save request
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Send cancelled message
                    broadcastCancelled(fileName);

                    // Clear saving file name since the save request is over
                    savingFileName = "";

                    // Check if a cache load is waiting for the save to complete
                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        // Load that cache now
                        loadCache(queuedFileName);

                        // Reset file name
                        queuedFileName = "";
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // Accept status type message
                String fileName = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FILENAME");

                // Handle current file save request
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Send error message
                    broadcastError();

                    // Clear saving file name since the save request is over
                    savingFileName = "";

                    // Check if a cache load is waiting for the save to complete
                    if (queuedFileName != null && queuedFileName.length() > 0) {

                        // Load that cache now
                        loadCache(queuedFileName);

                        // Reset file name
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // Receiver for the messages from the AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /*
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Item updated
            if ("com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.KEY");

                if (key != null && key.length() > 0) {

                    // Accept status type message
                    String path = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.PATH");

                    // Launch autoplay before we broadcast the status change
                    boolean autoplay = intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY", false);

                    // Autoplay is sent before DOWNLOADED is broadcast, so playback starts before
                    // listeners react to the finished download.
                    if (autoplay) {

                        // Get intent
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY_INTENT");

                        // Launch
                        if (autoplayIntent != null) {

                            try {

                                // A cancelled PendingIntent is skipped silently; the download is
                                // still reported below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                                // Do nothing on cancel
                            }
                        }
                    }

                    // Handle update when it is pending in this cache
                    if (isPending(key)) {

                        // Remove pending download
                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);

                            // An empty set is replaced by null. isPending and addPendingDownload
                            // both accept null, so the set only exists while something is pending.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // The counter is only decremented for keys this service marked pending;
                        // other keys are just broadcast.
                        broadcastDownloaded(key, path);

                        // Reset download state
                        activeDownloads--;
                        // The count is clamped at 0 so a surplus decrement cannot take it
                        // negative. When the last tracked download ends, the cache is saved if
                        // changed and the notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // The save is requested while the service is still in the foreground,
                            // before stopForeground below.
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }

                    } else {

                        // Send broadcast telling all other listeners the download has been completed
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Accept status type message
                String key = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.KEY");

                // Handle update when it is pending in this cache
                if (key != null && key.length() > 0 && isPending(key)) {

                    // Remove pending download
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Reset download state
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Accept status type message
                String key = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.KEY");

                // Handle update when it is pending in this cache
                if (key != null && key.length() > 0 && isPending(key)) {

                    // Remove pending download
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Reset download state
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Null-safe for both the set and the URI. A null URI is never pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // Remember a download started through this service
    private void addPendingDownload(String fromUri) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so a URI added both by download and by the DOWNLOADING
        // broadcast is held once and one removal clears it.
        pendingDownloads.add(fromUri);
    }

    // Count the download and show the foreground notification
    private void showForegroundNotification(Notification notification) {

        // Every call counts one download and reuses the same notification id, so repeated calls
        // replace a single notification instead of stacking several.
        activeDownloads++;
        // This id must match the one used for progress updates in FileDownloaderReceiver so that
        // those updates replace this notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Receiver for the messages from the FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /*
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // See if the download was requested for the current cache
            boolean isCurrentCache = false;
            // Downloads carry the name of the cache they were requested from. A download counts as
            // current only when that name equals currentFileName at the moment the broadcast
            // arrives.
            String audioCacheFile = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.AUDIO_CACHE_FILENAME");
            if (audioCacheFile != null && audioCacheFile.equals(currentFileName)) {
                isCurrentCache = true;
            }

            // Broadcasts for other caches are still handled when the current map already contains
            // the URI.
            if ("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH");

                        // Set the state
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Mark the download as pending
                        addPendingDownload(fromUri);

                        // Broadcast that the download is running
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.DOWNLOADING");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI", fromUri);
                        outIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(outIntent);
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH");

                        // Update item in cache to document downloaded file
                        cacheMap.setDownloaded(fromUri, true);

                        // Set the state
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Launch autoplay before we broadcast the status change
                        boolean autoplay = intent.getBooleanExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY", false);

                        // Autoplay fires before the DOWNLOADED broadcast further down.
                        if (autoplay) {

                            // Get intent
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY_INTENT");

                            // Launch
                            if (autoplayIntent != null) {

                                try {

                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                    // Do nothing on cancel
                                }
                            }
                        }

                        // Reset counters when the download is for the current cache
                        // or was started through this service
                        boolean resetCounters = isCurrentCache || isPending(fromUri);

                        // Remove pending download
                        if (pendingDownloads != null) {

                            // resetCounters was computed before this removal because removing the URI
                            // makes isPending return false for it. Moving the check below this
                            // block would skip the counter decrement for downloads this service
                            // started.
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Reset class variables
                        if (resetCounters) {

                            // Reset download state
                            activeDownloads--;
                            // The counter only drops for downloads of the current cache or ones
                            // marked pending, and it is clamped at 0. The last one to finish
                            // triggers the save and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Let the updater record the download in the cache the request came from
                    // when it is not the current cache
                    if (!isCurrentCache) {

                        // Downloads requested from another cache are handed to AudioCacheUpdater,
                        // so the cache that asked for them records the result even though it is
                        // not loaded here.
                        String toPath = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH");

                        if (audioCacheFile != null && !audioCacheFile.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            // Set up the intent this task will start with
                            Intent updateIntent = new Intent("com.alrebex.songandlyrics.bestapps.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // Add extras
                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied, so the updater's SAVED broadcast can start autoplay
                                // in AudioCacheUpdaterReceiver, unless the current cache holds the
                                // item and has started it above.
                                updateIntent.putExtras(intent.getExtras());
                                if (cacheMap.contains(fromUri)) {
                                    updateIntent.removeExtra("com.alrebex.songandlyrics.bestapps.extra.AUTOPLAY");
                                }
                            }
                            // KEY and PATH are the names AudioCacheUpdaterReceiver reads the URI
                            // and path back from.
                            updateIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updateIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.KEY", fromUri);
                            updateIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.PATH", toPath);

                            // Start the updater as a foreground service
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Accept status type message
                String fromUri = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cacheMap.contains(fromUri)) {

                        // Missing extras read as 0. Both byte counts are cast to int below, so
                        // they only keep their value up to 2,147,483,647.
                        long progressBytes = intent.getLongExtra("com.alrebex.songandlyrics.bestapps.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.alrebex.songandlyrics.bestapps.extra.TOTAL_BYTES", 0);

                        // Get filename
                        String fileName = "";
                        String toPath = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.TO_PATH");
                        if (toPath != null) {
                            fileName = toPath;

                            // Keeps only the last path segment for display. Example:
                            // "/sdcard/cache/song.mp3" becomes "song.mp3".
                            int pathEnd = fileName.lastIndexOf('/');

                            // Also accept backslash separators
                            if (pathEnd < 0) {
                                // Backslashes are looked for only when no forward slash exists; a
                                // path without either separator is shown whole.
                                pathEnd = fileName.lastIndexOf('\\');
                            }

                            if (pathEnd >= 0) {
                                fileName = fileName.substring(pathEnd + 1);
                            }
                        }

                        // The builder is shared, so text and progress set here persist into the
                        // next build until they are overwritten.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Using the startForeground id updates the foreground notification in
                        // place instead of posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Accept status type message
                String fromUri = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cacheMap.contains(fromUri)) {

                        // Set the state
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Reset counters when the download is for the current cache
                        // or was started through this service
                        boolean resetCounters = isCurrentCache || isPending(fromUri);

                        // Remove pending download
                        if (pendingDownloads != null) {

                            // resetCounters was computed first because this removal makes isPending
                            // false for the URI, and the counter decrement depends on that earlier
                            // answer.
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Reset class variables
                        if (resetCounters) {

                            // Reset download state
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.ERROR".equals(action)) {

                // Accept status type message
                String fromUri = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // Only handle downloads of the current cache or of items it contains
                    if (isCurrentCache || cacheMap.contains(fromUri)) {

                        // Set the state
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        // Send error message
                        String errorMessage = intent.getStringExtra("com.alrebex.songandlyrics.bestapps.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {

                            // Send error message
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);

                            // Otherwise when no details, send generic error message
                        } else {

                            // Send error message
                            broadcastError();
                        }

                        // Reset counters when the download is for the current cache
                        // or was started through this service
                        boolean resetCounters = isCurrentCache || isPending(fromUri);

                        // Remove pending download
                        if (pendingDownloads != null) {

                            // resetCounters was computed first because this removal makes isPending
                            // false for the URI, and the counter decrement depends on that earlier
                            // answer.
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Reset class variables
                        if (resetCounters) {

                            // Reset download state
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Download an item without overwrite or autoplay
    public final boolean requestDownload(String fromUri) {
        // Same as download with overwrite and autoplay off; the same pending and notification
        // rules apply.
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {

        // Exit when cache not established
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // Get the state of the item
            CacheItem.CacheState state = cacheMap.getState(fromUri);

            // Abort when download is not queued or in progress
            if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
                // Only queued or running downloads are cancelled. The item's state is changed
                // later by the downloader's CANCELLED broadcast, not here.
                return;
            }

            // Cancel the download
            Intent cancelIntent = new Intent("com.alrebex.songandlyrics.bestapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.TIMESTAMP", System.currentTimeMillis());
            // Sends the current cache name like download does, so the CANCELLED broadcast can be
            // matched to the current cache.
            cancelIntent.putExtra("com.alrebex.songandlyrics.bestapps.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(cancelIntent);
        }
    }
}
