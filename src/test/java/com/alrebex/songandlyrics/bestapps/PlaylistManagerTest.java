/*
 * Runs three playlist manager services through one shared script of SAVE, LOAD, EXPAND and CANCEL
 * intents, and checks the status each one stores and the local broadcasts it sends. Each test
 * builds its service with Robolectric and hands checkManager the service's action prefix, plus
 * method references for handling an intent, starting the service, reading its status and getting
 * or setting its current playlist. onHandleIntent is called directly, so each status can be read
 * as soon as the call returns. The broadcasts are only checked at the end, once the main looper is
 * idled. The steps depend on their order: the LOADs of t.json need the earlier SAVE, the LOAD of
 * e.json needs the expansion's save, and both cancelled results need CANCEL to have gone through
 * onStartCommand first.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every manager uses this same key prefix for its extras, while each one puts its own prefix
     * on its action names.
     */
    private static final String EXTRA = "com.alrebex.songandlyrics.bestapps.PlaylistManager.extra.";

    /**
     * Each manager reads and writes its files and its status through this context, so the test
     * reads the status from the same place.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs one manager through SAVE, LOAD (fresh, stale, not found, unreadable), EXPAND with save,
     * and CANCEL, checking its stored status and the broadcasts it sends.
     */
    private void checkManager(String prefix, Consumer<Intent> handle, Consumer<Intent> start,
                              Function<ContextWrapper, LoadStatus> status,
                              Consumer<Playlist> setCurrent, Supplier<Playlist> current) throws Exception {
        // Collects broadcast names in the order they arrive, so the final assert checks their
        // order as well as their count.
        final List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches only if every one of its categories is in the filter, so adding the
        // default category lets broadcasts that carry it match, as well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix plus the 10 characters of "broadcast.", so an action ending in
                // "broadcast.PLAYLIST_SAVED" is stored as "PLAYLIST_SAVED".
                received.add(intent.getAction().substring(prefix.length() + 10));
            }
        }, filter);

        Playlist saved = PlaylistTest.threeTracks();
        setCurrent.accept(saved);
        handle.accept(intent(prefix + "action.SAVE", "t.json"));
        assertEquals(LoadStatus.SAVED, status.apply(app));

        // Clearing the current playlist shows that the next LOAD really fills it from t.json, with
        // the id "p" that threeTracks gave it.
        setCurrent.accept(null);
        handle.accept(intent(prefix + "action.LOAD", "t.json"));
        assertEquals(LoadStatus.FRESH, status.apply(app));
        assertEquals("p", current.get().id);
        assertTrue(current.get().sameTracks(saved));

        // Waiting 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS passed next, so
        // the same file now counts as STALE and not FRESH.
        Thread.sleep(5);
        handle.accept(intent(prefix + "action.LOAD", "t.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(LoadStatus.STALE, status.apply(app));
        handle.accept(intent(prefix + "action.LOAD", "missing.json"));
        assertEquals(LoadStatus.NOT_FOUND, status.apply(app));
        // The file starts as JSON but stops after the first key, so it exists but can't be read,
        // and the result is ERROR_LOADING rather than NOT_FOUND.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        handle.accept(intent(prefix + "action.LOAD", "bad.json"));
        assertEquals(LoadStatus.ERROR_LOADING, status.apply(app));

        // An empty playlist with id "x" is expanded from the four resource arrays, which gives it
        // 3 tracks starting with tone1.wav while keeping its id. SAVE_AFTER_EXPANDING makes the
        // final status SAVED and writes e.json, which the following LOAD reads back.
        setCurrent.accept(new Playlist.Builder("x", "X").build());
        handle.accept(expandIntent(prefix));
        assertEquals(LoadStatus.SAVED, status.apply(app));
        Playlist expanded = current.get();
        assertEquals("x", expanded.id);
        assertEquals("tone1.wav", expanded.getUri(0));
        assertEquals(3, expanded.size());
        handle.accept(intent(prefix + "action.LOAD", "e.json"));
        assertTrue(current.get().sameTracks(expanded));

        // CANCEL goes through onStartCommand, not onHandleIntent, and it stays in force for both
        // of the requests handled after it: the LOAD ends as CANCELLED_LOADING and the EXPAND as
        // CANCELLED_EXPANDING.
        start.accept(new Intent(prefix + "action.CANCEL"));
        handle.accept(intent(prefix + "action.LOAD", "t.json"));
        assertEquals(LoadStatus.CANCELLED_LOADING, status.apply(app));
        handle.accept(expandIntent(prefix));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status.apply(app));

        // Idling delivers the queued broadcasts, one for each handled request and in the same
        // order. Stale, missing and unreadable loads each send PLAYLIST_NOT_LOADED, the saving
        // expansion sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and each cancelled request
        // sends ERROR.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "ERROR", "ERROR"), received);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Builds an EXPAND request for the caller's prefix that reads the four string arrays and saves
     * the result to e.json.
     */
    static Intent expandIntent(String prefix) {
        return intent(prefix + "action.EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio626371_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio626371_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio626371_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio626371_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void audio626371Manager() throws Exception {
        // The managers expose their prefix and their status reader under different method names,
        // so the method references below fit each one to checkManager's shape; onStartCommand is
        // given flags 0 and start id 1.
        Audio626371_PlaylistManager manager =
                Robolectric.buildService(Audio626371_PlaylistManager.class).create().get();
        checkManager(Audio626371_PlaylistManager.getPrefix(), manager::onHandleIntent,
                i -> manager.onStartCommand(i, 0, 1), Audio626371_PlaylistManager::readStatus,
                Audio626371_PlaylistManager::setCurrentPlaylist, Audio626371_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager85b2a5ab49() throws Exception {
        Audioplayer_1582809064_85b2a5ab49_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1582809064_85b2a5ab49_PlaylistManager.class).create().get();
        checkManager(Audioplayer_1582809064_85b2a5ab49_PlaylistManager.getActionPrefix(), manager::onHandleIntent,
                i -> manager.onStartCommand(i, 0, 1), Audioplayer_1582809064_85b2a5ab49_PlaylistManager::getStatus,
                Audioplayer_1582809064_85b2a5ab49_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582809064_85b2a5ab49_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager87b026a01b() throws Exception {
        Audioplayer_1582809074_87b026a01b_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1582809074_87b026a01b_PlaylistManager.class).create().get();
        checkManager(Audioplayer_1582809074_87b026a01b_PlaylistManager.getPrefix(), manager::onHandleIntent,
                i -> manager.onStartCommand(i, 0, 1), Audioplayer_1582809074_87b026a01b_PlaylistManager::readStatus,
                Audioplayer_1582809074_87b026a01b_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582809074_87b026a01b_PlaylistManager::getCurrentPlaylist);
    }
}
