/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks taken from string-array resources, and saving it to a file.
 * Each step records a LoadStatus in a volatile field and in private shared preferences, so other
 * components can poll it through the static readStatus helpers. Each outcome is also sent as a
 * local broadcast carrying the filename, the playlist id or the status name. The loaded or
 * expanded playlist is kept in a static field, and that is the playlist the expand and save
 * actions work on. Cancel intents act in onStartCommand on the main thread, setting flags that the
 * worker thread checks after its work.
 */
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
 * IntentService hands queued intents to onHandleIntent one at a time on a single worker thread, so
 * load, expand and save run in sequence, while a cancel reaches the running work through the
 * volatile fields.
 */
public class Audio626371_PlaylistManager extends IntentService {

    /**
     * Single preference key under which setStatus stores the latest LoadStatus name; readStatus
     * reads the same key.
     */
    static final private String STATUS = "STATUS";
    static final private String ACTION_LOAD = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.action.LOAD";
    static final private String ACTION_EXPAND = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.action.EXPAND";
    static final private String ACTION_CANCEL = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.action.CANCEL";
    static final private String ACTION_SAVE = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.action.SAVE";
    static final private String BROADCAST_PLAYLIST_LOADED = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final private String BROADCAST_PLAYLIST_NOT_LOADED = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final private String BROADCAST_PLAYLIST_EXPANDED = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final private String BROADCAST_PLAYLIST_SAVED = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final private String BROADCAST_PLAYLIST_ERROR = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.broadcast.ERROR";
    static final private String EXTRA_FILENAME = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.FILENAME";
    static final private String EXTRA_MAX_AGE = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final private String EXTRA_FILES_RES_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final private String EXTRA_PLAYLIST_ID = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.PLAYLIST_ID";
    static final private String EXTRA_STATUS = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a load intent has no EXTRA_MAX_AGE;
     * createLoadIntent always puts 0, which turns the age check off.
     */
    static final private long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day
    static final private String PREFS = "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager";

    /**
     * Written on the worker thread but read and cancelled from the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Once a cancel sets this, it stays true for the life of this service instance, since no code
     * here sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences; the not-loaded and error broadcasts send its
     * name.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
     * share it with callers.
     */
    private static Playlist currentPlaylist;

    public Audio626371_PlaylistManager() {
        super("Audio626371_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the timestamp check, so a stored playlist of any age
     * is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio626371_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left alone; otherwise a load or expansion still in progress is
     * cancelled before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
     * waiting in the queue behind the work it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The intent, including a cancel, is still queued for onHandleIntent, which does nothing
        // for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The result counts only if no cancel was seen through the flag, the loader or
                    // an earlier expander; a cancel that lands mid-load turns even a loaded
                    // playlist into an error broadcast with CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylist(playlist, filename);
                        } else {
                            // With no cancel, a null result carries the status loadPlaylist left
                            // behind, such as STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expansion starts from whatever the last load, expansion or setCurrentPlaylist
                // stored.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty check, so save can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets the id and title here; description, image, author
                            // and type are copied below, and the tracks come from the four
                            // resource arrays.
                            expander = new Playlist.Builder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.type = playlist.type;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's own cancel flag is checked first, so a cancel during building
                    // wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told before the broadcast, which also stores the
                        // expanded playlist as current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpandedPlaylist(expandedPlaylist, filename, save);
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the stored current playlist; savePlaylist sets the final status and sends
                // either the saved or the error broadcast.
                setStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }

        }
    }

    /**
     * loader.load is reached only after open succeeds without cancel or failure and the age check
     * passes; every other path returns null with the status already set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the time spent opening does not add to the measured age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel or failure null is returned and the caller decides what to broadcast.
                // A cancel leaves the status to the caller; a failure is a load error.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                } else {
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms ago, age exceeds maxAge
                    // and the result is STALE; a timestamp in the future gives a negative age and
                    // is also STALE.
                    final long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // FRESH is set and AudioService told here, before the caller checks for a
                        // cancel.
                        playlist = loader.load(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The current playlist changes only when this broadcast is sent, so a cancelled load keeps the
     * previous one.
     */
    private void broadcastPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name lets receivers tell a stale file from a missing one or a read error.
     */
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when known, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers hear of the expansion before saving starts; a failed save sends its own error
     * broadcast afterwards.
     */
    private void broadcastExpandedPlaylist(Playlist playlist, String filename, boolean save) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
        if (save) {
            savePlaylist(playlist, filename);
        }
    }

    /**
     * The loader is replaced by one wrapping the playlist, so a cancel or onDestroy now sees this
     * loader. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the error status and broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of each ACTION_ and BROADCAST_ name, but not the EXTRA_ keys, which lack
     * the Audio626371 part.
     */
    static public String getPrefix() {
        return "com.alrebex.songandlyrics.bestapps.Audio626371.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field is updated first, then the same value is written to preferences for readers
     * outside this instance.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void putStatus(String key, LoadStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored by the time setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, LoadStatus.UNKNOWN.name());
                // The stored string must be a LoadStatus constant name, or valueOf throws
                // IllegalArgumentException.
                status = LoadStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion with the save extra goes on to save;
     * SAVED does not count.
     */
    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
}
