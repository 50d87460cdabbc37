package com.alrebex.songandlyrics.bestapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist}s in a background thread and reports the results
 * through local broadcasts.
 * <p/>
 * The loaded or expanded playlist is available from {@link #getCurrentPlaylist()}; the last status
 * is kept in the shared preferences.
 */
public class Audioplayer_1582809074_87b026a01b_PlaylistManager extends IntentService {
    /**
     * Broadcast sent when an operation failed or was cancelled.
     */
    public static final String ACTION_ERROR = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast sent when a playlist was loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when a playlist was not loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when a playlist was created from resources.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when a playlist was saved.
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The service action to expand the current playlist with tracks from string-array resources:
     * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID} the string-array resource ID with files.</li>
     * <li>{@link #EXTRA_TITLES_RES_ID} the string-array resource ID with titles.</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID} the string-array resource ID with descriptions.</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID} the string-array resource ID with track types.</li>
     * <li>{@link #EXTRA_FILENAME} the filename to save to.</li>
     * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} whether to save after expanding.</li>
     * </ul>
     */
    public static final String ACTION_EXPAND = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.action.EXPAND";

    /**
     * The service action to save the playlist returned by {@link #getCurrentPlaylist()}:
     * <ul>
     * <li>{@link #EXTRA_FILENAME} the filename to save to.</li>
     * </ul>
     */
    public static final String ACTION_SAVE = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.action.SAVE";

    /**
     * The service action to load a playlist, optionally checking its age:
     * <ul>
     * <li>{@link #EXTRA_FILENAME} the filename to load.</li>
     * <li>{@link #EXTRA_MAX_AGE_MILLISECS} an optional long extra with the maximum age.</li>
     * </ul>
     * The loaded playlist can be returned by calling {@link #getCurrentPlaylist()}.
     */
    public static final String ACTION_LOAD = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.action.LOAD";

    /**
     * The service action to cancel the running load or expand operation; handled in {@link #onStartCommand(Intent, int, int)}.
     */
    public static final String ACTION_CANCEL = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.action.CANCEL";

    /**
     * The status of this manager, one of the {@link LoadStatus} constants.
     */
    protected static final String EXTRA_STATUS = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.STATUS";

    /**
     * The filename to load from or save to.
     */
    public static final String EXTRA_FILENAME = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.FILENAME";


    /**
     * Maximum acceptable age of the playlist in milliseconds; 0 or less for no limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Specifies whether to save after expanding the current playlist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Specifies which playlist was affected.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The string-array resource ID to expand the playlist with, file paths.
     */
    public static final String EXTRA_FILES_RES_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The string-array resource ID to expand the playlist with, track titles.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The string-array resource ID to expand the playlist with, track descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The string-array resource ID to expand the playlist with, track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Maximum playlist age used when a load intent has no {@link #EXTRA_MAX_AGE_MILLISECS}: one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String PREFS_NAME = "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance and is shared by every caller in the
     * process; only a successful load, a successful expansion or setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker. Nothing in this class
     * clears it, so any later LOAD or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The running loader and builder are kept in fields so onStartCommand and onDestroy can cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.Builder expander;

    public Audioplayer_1582809074_87b026a01b_PlaylistManager() {
        super(Audioplayer_1582809074_87b026a01b_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an {@link android.content.Intent} that loads a playlist without an age limit.
     *
     * @param context  the context for the intent
     * @param filename the filename to load from
     * @return a new {@link android.content.Intent} to load from
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582809074_87b026a01b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check. Without this extra, onHandleIntent would apply the one-day
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Does an actual file-load operation, must be called from within a {@link IntentService} onHandleIntent.
     *
     * @param filename     the name of the file to load from
     * @param maxAgeMillis maximum allowed age in milliseconds, 0 for don't care
     * @return the loaded playlist, or null if none could be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        if ((storage = new Playlist.PlaylistLoader()) != null) {
            try {
                // The time is taken before reading, so the read itself does not add to the
                // playlist's age.
                long timeNow = System.currentTimeMillis();
                storage.open(this, filename);

                if (storage.isCancelled() || storage.isFailed()) {
                    if (storage.isFailed())
                        setStatus(LoadStatus.ERROR_LOADING);
                    return null;    // The loader was stopped or failed while reading
                }

                // The age is accepted only if it falls in [0, maxAgeMillis]; && binds tighter than
                // ||. With a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms ago is
                // STALE. A timestamp in the future gives a negative age, which is also STALE
                // unless there is no limit.
                long age = timeNow - storage.timestamp;
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    playlist = storage.load(this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService is told before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(LoadStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        // Returns null for a stale, missing or unreadable file, and for a read that stopped
        // quietly. In that last case the status stays LOADING for the caller to report.
        return playlist;
    }

    /**
     * Reads the manager status from the shared preferences; defaults to {@link LoadStatus#UNKNOWN}
     * for a non existing preference.
     *
     * @param activity the activity to get the shared preferences from
     * @return the last stored status
     */
    static LoadStatus readStatus(ContextWrapper activity) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * This matches the start of the ACTION_* strings but not the EXTRA_* keys.
     */
    public static String getPrefix() {
        return "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809074_87b026a01b.PlaylistManager.";
    }

    /**
     * Sets the playlist kept in memory.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1582809074_87b026a01b_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so broadcasts only work after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loads and expansions are cancelled here.
        if (status != LoadStatus.SAVING && storage != null && (storage.isStarted() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles all actions sent to the intent service:
     * <ul>
     * <li>LOAD: loads a playlist from a specified file if not too old</li>
     * <li>EXPAND: expands the current playlist from specified resources</li>
     * <li>SAVE: saves the current playlist to a specified file</li>
     * </ul>
     *
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return; // A null intent is passed in if the service has been killed and restarted.

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // The status is stored first, so isLoading in other components sees LOADING while the
            // worker runs.
            setStatus(LoadStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra falls back to one day. Send 0 or less for no limit.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation wins over a loaded playlist. In that case currentPlaylist is not
            // replaced and no loaded broadcast is sent.
            if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null)
                broadcastPlaylistLoaded(filename, playlist);
            else
                broadcastNotLoaded(filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);

            // The static is copied once, so a concurrent setCurrentPlaylist cannot change the
            // source partway through.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String sourcePlaylistId = sourcePlaylist.id;

            Playlist expandedPlaylist = null;

            // All four IDs must be supplied. A missing extra reads as 0, which is not a valid
            // resource ID, and getStringArray throws.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still passes this check, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder keeps the source id and title, so the expanded playlist takes
                    // the source's place under the same id.
                    if ((expander = new Playlist.Builder(sourcePlaylist.id, sourcePlaylist.title)) != null) {
                        final String[] files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);

                        final Playlist.Builder builder = expander;
                        builder.description = sourcePlaylist.description;
                        builder.author = sourcePlaylist.author;
                        builder.image = sourcePlaylist.image;
                        builder.type = sourcePlaylist.type;
                        expandedPlaylist = builder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancelled builder is reported as cancelled even if build() returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                    broadcastPlaylistExpanded(expandedPlaylist);

                // The save runs after the expanded broadcast, so the stored status moves on from
                // EXPANDED to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, savePlaylistFilename);
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);

            // This saves whatever playlist is current when the intent is handled, not when it was
            // sent.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // onStartCommand sets the flag and cancels operations
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy. The queued CANCEL intent then does nothing in
        // onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // stopSelf() without a start ID stops the service even while other intents are
                // pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets the playlist kept in memory without loading it.
     *
     * @return the most recently loaded or expanded playlist in the current process, or null for none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the stored status says a playlist is being expanded.
     *
     * @param activity the activity to get the shared preferences from
     * @return true if {@link #ACTION_EXPAND} is yet to complete
     */
    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == LoadStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status says a playlist is loading or expanding.
     *
     * @param activity the activity to get the shared preferences from
     * @return true if {@link #ACTION_LOAD} or {@link #ACTION_EXPAND} is yet to complete
     */
    static boolean isLoading(ContextWrapper activity) {
        LoadStatus status = readStatus(activity);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status says a playlist is saving or expanding.
     *
     * @param activity the activity to get the shared preferences from
     * @return true if {@link #ACTION_SAVE} or {@link #ACTION_EXPAND} is yet to complete
     */
    static boolean isSaving(ContextWrapper activity) {
        LoadStatus status = readStatus(activity);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist the playlist to save
     * @param filename the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before storage is replaced, so onDestroy does not cancel the write.
        setStatus(LoadStatus.SAVING);

        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null)
            return;

        try {
            storage.save(this, filename);

            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed. Filename and id are added
        // only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist becomes current only when it is actually broadcast as loaded.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts that a playlist was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes a status to the shared preferences under the given key.
     *
     * @param key the preference key to be written
     * @param status the status to be associated with the key
     */
    private void putStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null)
            return;
        else {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sets the manager status and saves it in the shared preferences.
     *
     * @param status the status to save to preferences
     */
    private void setStatus(LoadStatus status) {
        // The field is set first, then the preference. commit() writes synchronously, so
        // readStatus sees the new value once this returns.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }
}
