/*
 * Runs playlist load, expand, save and cancel requests as an IntentService and reports each
 * outcome to other components through local broadcasts. The intent's action picks a branch in
 * onHandleIntent. A load reads a file through Playlist.PlaylistLoader. An expand rebuilds the
 * current playlist with tracks from string-array resources through Playlist.Builder. A save writes
 * a playlist to a file. The static currentPlaylist holds the last loaded or expanded playlist, and
 * expand and save work on it, so a load or setCurrentPlaylist must come first. Every status change
 * is kept in a field and also persisted to shared preferences, so the static status queries work
 * without a running instance. A cancel intent is caught in onStartCommand, which sets flags that
 * the worker thread checks between steps.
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

public class Audioplayer_1582809064_85b2a5ab49_PlaylistManager extends IntentService {

    /**
     * Ends with a dot so that actions and broadcasts can be appended directly; the preferences
     * file name is this string with that final dot cut off.
     */
    private static final String ACTION_PREFIX =
            "com.alrebex.songandlyrics.bestapps.Audioplayer_1582809064_85b2a5ab49.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX =
            "com.alrebex.songandlyrics.bestapps.PlaylistManager.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Broadcasts share the action prefix, so each broadcast action is the prefix followed by
     * "broadcast." and the event name.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Mirrors the value last persisted under the "STATUS" key; broadcastError and the not-loaded
     * broadcast read it, so it must be set before either is sent.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * These three fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the IntentService worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistExpander;
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1582809064_85b2a5ab49_PlaylistManager() {
        super("Audioplayer_1582809064_85b2a5ab49_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1582809064_85b2a5ab49_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, since that check only runs
        // when maxAgeMillis is above zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or an
     * IOException occurs. On a cancel the status stays LOADING; a loader failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The time is read before open so that the age reflects when the request started, not
            // how long opening took.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);

            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                if (playlistLoader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // For example, with maxAgeMillis at 86400000 and a saved timestamp 90000000 ms in the
            // past, the age exceeds the limit and the result is STALE. A timestamp in the future
            // gives a negative age, which is also treated as stale.
            long savedPlaylistAge = now - playlistLoader.timestamp;

            if (maxAgeMillis > 0 && (savedPlaylistAge < 0 || savedPlaylistAge > maxAgeMillis)) {
                setStatus(LoadStatus.STALE);
                return playlist;
            }

            playlist = playlistLoader.load(this);
            setStatus(LoadStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Reads the same preferences file that putStatus writes, so a status written by one
        // instance is visible here from any context.
        SharedPreferences preferences =
                context.getSharedPreferences(
                        ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            // Enum valueOf throws if the stored name matches no LoadStatus constant.
            status = LoadStatus.valueOf(preferences.getString("STATUS", status.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename is rejected up front with ERROR_SAVING and an error broadcast
        // carrying whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is persisted before writing so that isSavingOrExpanding reports true during the
        // write, and onDestroy leaves the loader alone while this status holds.
        setStatus(LoadStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        // Persisting every change lets the static query methods see progress that would otherwise
        // be visible only inside this instance.
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, LoadStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next broadcast goes out.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers set the matching error status first;
        // the receiver tells cancel, missing-source and failure cases apart by this extra.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they answer correctly from
     * any component that has a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);

        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = getStatus(context);

        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here because every broadcast helper needs it, and the
        // service lifecycle runs onCreate before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is mid-save is not marked cancelled, so a write in progress is not cut
        // short; loads that are started or running are cancelled.
        if (status != LoadStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isStarted() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoadingOrExpanding reports true during the whole
            // load, including the file open.
            setStatus(LoadStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms; createLoadIntent always sets 0, which
            // skips the age check.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns, because a cancel sets flags from the
            // main thread while loadPlaylist runs. Any one of the three signals turns the result
            // into CANCELLED_LOADING, even when a playlist was read.
            boolean loadCancelled =
                    cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled());

            if (loadCancelled) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                Intent broadcast = null;
                if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the source for later expand and save requests
                    // before listeners are notified.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra tells listeners why nothing loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING as set inside loadPlaylist.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Taken into a local so the whole expansion works on one playlist even if the static
            // field is replaced meanwhile.
            Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = sourcePlaylist.id;
            // Each resource id defaults to 0 when its extra is absent.
            int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String savedPlaylistFileName =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename extra is null, which is not equal to "", so save can be true;
            // savePlaylist then rejects the null name with ERROR_SAVING.
            boolean save = !"".equals(savedPlaylistFileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    playlistExpander = new Playlist.Builder(
                            sourcePlaylist.id, sourcePlaylist.title);

                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                        // Metadata is copied from the source so the expanded playlist keeps the
                        // same id, title, type, author, description and image and differs only in
                        // its tracks.
                        playlistExpander.type = sourcePlaylist.type;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.image = sourcePlaylist.image;

                        expandedPlaylist = playlistExpander.addTracks(files,
                                titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The builder may be cancelled from the main thread while tracks are added, so this is
            // checked after build and before any success is reported.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // EXPANDED is persisted and AudioService notified before the broadcast, and
                // currentPlaylist is swapped only inside the broadcast block below.
                setStatus(LoadStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                Intent broadcast = null;
                if (expandedPlaylist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            // Saving runs after the expanded broadcast, so the final persisted status becomes
            // SAVED or ERROR_SAVING rather than EXPANDED.
            if (save) {
                savePlaylist(expandedPlaylist, savedPlaylistFileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(LoadStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever playlist was last loaded, expanded or set; a null playlist or
            // filename ends in ERROR_SAVING inside savePlaylist.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits behind queued requests, so a cancel can reach work already under way.
        boolean cancel = (intent != null && ACTION_CANCEL.equals(intent.getAction()));
        if (cancel) {
            // The flag is checked by the load and expand branches; the loader's state and the
            // builder's cancel stop the work each one is doing now.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still passed on, so IntentService queues it; onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
