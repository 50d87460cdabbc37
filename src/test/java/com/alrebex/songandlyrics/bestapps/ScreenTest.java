/*
 * Launches the Audio626371 screen through Host and uses it as a user would: clicking views,
 * tapping rows, and choosing options and context menu entries. It then checks the views, the
 * player in host.audio and the cache in host.cache. host.run() follows each action so that what
 * the action started has settled before the asserts. setUp serves an M3U list, a short body
 * labelled as audio and a status page from a local server. Tests marked with the TestPlaylist
 * shadow then see a two-row playlist whose first row expands from that server; the others see the
 * arrays that ship with the app. tearDown closes the screen, calls onDestroy on the audio and
 * cache objects, releases any held status page reply and stops the server.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import hotchemi.android.rate.AppRate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The player screen's jobs, run as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Gives the screen's playlist arrays the test's own tracks, which name the test's server.
     */
    @Implements(Resources.class)
    public static class TestPlaylist extends ShadowResources {
        /**
         * Holds files, titles, descriptions and types, in the same order as the ids below; setUp
         * fills it before each test.
         */
        static String[][] arrays;

        @RealObject
        private Resources resources;

        @Implementation
        protected String[] getStringArray(int id) {
            int[] ids = {R.array.Audio626371_track_files, R.array.Audio626371_track_titles,
                    R.array.Audio626371_track_descriptions, R.array.Audio626371_track_types};
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == id) {
                    return arrays[i];
                }
            }
            // Any other id goes to the real Resources method through a direct reflector call, so
            // it doesn't come back into this shadow.
            return reflector(ResourcesReflector.class, resources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector {
            @Direct
            String[] getStringArray(int id);
        }
    }

    /**
     * Package prefix used to build the preference file name and the service action names that the
     * tests check.
     */
    private static final String P = "com.alrebex.songandlyrics.bestapps.";

    private Host host;
    private ActivityController<?> controller;
    private Audio626371 screen;
    private HttpServer server;
    private String base;
    /**
     * Counts requests for the M3U list, which shows whether a launch fetched the list again or
     * took the saved copy.
     */
    private int playlistFetches;
    /**
     * Starts with a count of zero, so status page requests don't wait. A test can swap in a latch
     * with a count of one to hold the reply, and tearDown counts down to release any handler
     * thread still waiting.
     */
    private CountDownLatch statusPageGate = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // A port nothing listens on any more: its stream's server cannot be reached.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String deadBase = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        // Expands into a two-second remote song, a live stream whose status page the server
        // serves, and a live stream on the dead port. Together with the tone1.wav asset, that
        // makes four rows.
        serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Remote Song\n" + base + "song.mp3\n"
                + "#EXTINF:-1,Live Radio\n" + base + "live\n#EXTINF:-1,Dead Radio\n" + deadBase + "live\n");
        serve("/song.mp3", "audio/mpeg", "ID3 not really a song");
        // The test expects 128 to show as the bitrate, and everything after the sixth comma,
        // commas included, to show as the stream's current title.
        serve("/7.html", "text/html", "<html><body>3,1,5,100,2,128,Artist - Song, Live</body></html>");
        server.start();
        TestPlaylist.arrays = new String[][]{{base + "list.m3u", "tone1.wav"}, {"From the server", "Low Tone"},
                {"", "A tone"}, {"playlist", "asset"}};
    }

    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            if (path.endsWith(".m3u")) {
                playlistFetches++;
            }
            if (path.endsWith(".html")) {
                try {
                    statusPageGate.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller is null when a test never opened the screen, so only opened screens are
            // taken down here.
            controller.pause().stop().destroy();
        }
        host.audio.onDestroy();
        host.cache.onDestroy();
        statusPageGate.countDown();
        server.stop(0);
    }

    private void open() throws Exception {
        // Keeps the controller so that tests can close and relaunch the screen, and so tearDown
        // can take it down.
        controller = host.launch();
        screen = (Audio626371) controller.get();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        host.run();
    }

    private RecyclerView rows() {
        return (RecyclerView) view(R.id.recycler);
    }

    private String row(int index, int id) {
        return ((TextView) rows().getChildAt(index).findViewById(id)).getText().toString();
    }

    private void tapRow(int index) throws Exception {
        rows().getChildAt(index).performClick();
        host.run();
    }

    private boolean menu(int id) throws Exception {
        boolean done = screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
        return done;
    }

    /**
     * Chooses a row's context menu entry: its group is the action, its id the row.
     */
    private void rowAction(int action, int index) throws Exception {
        screen.onContextItemSelected(entry(action, index));
        host.run();
    }

    private static RoboMenuItem entry(int action, int index) {
        // The item's id is the row index and its group is the action, which is how
        // onContextItemSelected reads them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(action);
        return item;
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next share
        // that was sent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog trackInfo(int index) throws Exception {
        rowAction(6, index);
        // For a live stream whose lookup is still being held, this is the progress dialog; once
        // the lookup has finished, it is the info dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleRowsControlsAndMenu() throws Exception {
        open();
        // With the shipped arrays the screen shows three rows, and no track is chosen until one is
        // played.
        assertEquals("Songs", screen.getSupportActionBar().getTitle());
        assertEquals(3, rows().getChildCount());
        assertEquals("Middle Tone", row(1, R.id.row_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals("No track", text(R.id.track_title));
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.repeat_mode));
        // The shipped playlist is fixed, so it has nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void tappedRowPlaysAndIsMarked() throws Exception {
        open();
        tapRow(1);
        assertTrue(host.audio.isPlaying());
        assertEquals("Middle Tone", text(R.id.track_title));
        // Low Tone lasts two seconds, so the total time reads 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("Playing", row(1, R.id.row_status));
        // Only the playing row is marked; the other rows' status text is empty.
        assertEquals("", row(0, R.id.row_status));
    }

    @Test
    public void controlsPauseStopSkipAndAdvanceAtTheEndOfATrack() throws Exception {
        open();
        click(R.id.play);
        assertEquals("Low Tone", host.audio.getTitle());
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Middle Tone", host.audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low Tone", host.audio.getCurrentItem().title);
        // The menu's stop makes the player inactive, while the stop button further down clears the
        // track as well.
        assertTrue(menu(R.id.stop));
        assertFalse(host.audio.isActive());

        click(R.id.play);
        // Idling 2100 ms lets the two-second first track end, and under the default repeat mode
        // the player moves on to Middle Tone and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Middle Tone", text(R.id.track_title));
        click(R.id.stop);
        assertFalse(host.audio.hasTrack());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void seekBarMovesThePlayer() throws Exception {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The maximum is the track's length in milliseconds. A user move to 1500 seeks there, and
        // the elapsed time shows whole seconds, 1500 ms becoming 0:01.
        assertEquals(2000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, host.audio.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndShown() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // One click moves repeat to ONE_TRACK, and the indicator changes to the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getPlaylist().shuffleMode);

        // A new screen shows the kept modes, and its menu checks them.
        controller.pause().stop().destroy();
        open();
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsAFilesOwnFields() throws Exception {
        open();
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Low Tone", dialogText(dialog, R.id.title_text));
        assertEquals("Two seconds of a 220 Hz sine wave.", dialogText(dialog, R.id.description_text));
        // Asserted hidden for this asset: only its title and description are shown.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    @Config(shadows = TestPlaylist.class)
    public void trackInfoOfLiveStreamsComesFromTheirServer() throws Exception {
        open();
        Dialog dialog = trackInfo(1);
        // The title joins the M3U entry's name and the status page's current title with a blank
        // line between them. The status page also supplies the bitrate.
        assertEquals("Live Radio" + System.lineSeparator() + System.lineSeparator() + "Artist - Song, Live",
                dialogText(dialog, R.id.title_text));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        // Dead Radio's port refuses connections, so its lookup fails and only a toast is shown.
        trackInfo(2);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        // A lookup still running stops when its progress dialog is cancelled.
        statusPageGate = new CountDownLatch(1);
        // With the gate held, the lookup blocks on the server, and the dialog returned is its
        // progress dialog.
        Dialog progress = trackInfo(1);
        progress.cancel();
        statusPageGate.countDown();
        host.run();
        assertFalse(progress.isShowing());
        // Still the progress dialog: once the progress dialog has been cancelled, the released
        // lookup opens no info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        open();
        menu(R.id.share);
        // With no track chosen, the share text names the app. After row 0 is played, it names that
        // track, and sharing from row 2's context menu names row 2 without playing it.
        assertEquals("Listening to Song and Lyrics", sharedText());
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to Low Tone", sharedText());
        rowAction(4, 2);
        assertEquals("Listening to High Tone", sharedText());
    }

    @Test
    public void setsATrackAsRingtoneAfterThePermissionPrompts() throws Exception {
        // A media store provider is set up and storage is mounted so the ringtone can be copied
        // and registered. The write-settings operation starts as errored, so the screen must send
        // the user to the system settings screen first.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.LegacyMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        rowAction(1, 2);

        // First the app asks to be let write the settings, on the system's settings screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Switched to allowed before the result comes back, so the screen finds it granted when it
        // handles that result.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then it asks for the storage permission, and sets the sound once it has it.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        // The chosen row's file is copied into the public ringtones directory, and the default
        // ringtone now points at row 1 of the media store's external audio table.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone3.wav").exists());
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE),
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"));
    }

    @Test
    @Config(shadows = TestPlaylist.class)
    public void expandablePlaylistIsExpandedSavedAndRefreshed() throws Exception {
        open();
        // Three rows come from the expanded M3U list and one from the tone1.wav asset, after a
        // single fetch.
        assertEquals(4, rows().getChildCount());
        assertEquals("Remote Song", row(0, R.id.row_title));
        assertEquals(1, playlistFetches);

        // A relaunch within a day takes the saved playlist.
        controller.pause().stop().destroy();
        open();
        assertEquals("Dead Radio", row(2, R.id.row_title));
        // The count is still 1: the relaunch read the saved playlist instead of fetching the list.
        assertEquals(1, playlistFetches);

        // A start that finds the status a dead process left mid-expansion still shows the saved list.
        controller.pause().stop().destroy();
        // The manager keeps its status under the key STATUS in this preference file; writing
        // EXPANDING here makes the next launch start as if an expansion had been cut short.
        host.app.getSharedPreferences(P + "Audio626371.PlaylistManager", 0).edit()
                .putString("STATUS", LoadStatus.EXPANDING.name()).commit();
        open();
        assertEquals(4, rows().getChildCount());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, its action view stays expanded; after host.run it collapses
        // again, the list has been fetched a second time, and the row count is unchanged.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(2, playlistFetches);
        assertEquals(4, rows().getChildCount());
    }

    @Test
    public void cacheSyncMarksThePlayingRowOnceBound() throws Exception {
        open();
        tapRow(0);
        // Stopping and starting the screen makes it connect to the cache again; once host.run has
        // let it bind, the playing file's cache entry is marked PLAYING.
        controller.stop();
        controller.start();
        host.run();
        assertEquals(CacheItem.CacheState.PLAYING, host.cache.getCacheItem("tone1.wav").state);
        // The save asked for on going to the background leaves the playback notification alone.
        List<String> titles = new ArrayList<>();
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(titles.contains("Low Tone"));
    }

    @Test
    @Config(shadows = TestPlaylist.class)
    public void rowActionsDownloadPlayPauseStopResetAndUnpin() throws Exception {
        open();
        String song = base + "song.mp3";
        // Group 12 downloads row 0's remote song into the cache, and group 19 removes it again.
        rowAction(12, 0);
        assertTrue(host.cache.isCached(song));
        assertTrue(new File(host.cache.getFilePath(song)).exists());
        rowAction(19, 0);
        assertFalse(host.cache.isCached(song));

        // Group 11 both caches the song and starts playing it.
        rowAction(11, 0);
        assertTrue(host.cache.isCached(song));
        assertTrue(host.audio.isPlaying());
        assertEquals("Remote Song", host.audio.getTitle());

        rowAction(16, 0);
        assertTrue(host.audio.isPaused());
        rowAction(15, 0);
        assertTrue(host.audio.isPlaying());
        host.audio.seekTo(1000);
        // After seeking to 1000 ms, group 18 moves the position back below 1000, and group 17 then
        // stops the player.
        rowAction(18, 0);
        assertTrue(host.audio.getPosition() < 1000);
        rowAction(17, 0);
        assertFalse(host.audio.isActive());
        rowAction(14, 3);
        assertEquals("Low Tone", host.audio.getTitle());

        // A queued download is cancelled with the downloader.
        rowAction(19, 0);
        // These calls skip host.run, so the download asked for by group 12 is still queued when
        // group 13 cancels it. The song was removed first, so the download has something left to
        // do.
        screen.onContextItemSelected(entry(12, 0));
        screen.onContextItemSelected(entry(13, 0));
        List<String> actions = new ArrayList<>();
        Intent started;
        // Drains every service intent the app started and keeps their actions, so the cancel
        // request can be found among them.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            actions.add(started.getAction());
        }
        assertTrue(actions.contains(P + "FileDownloader.action.CANCEL"));
    }

    @Test
    public void ratingPromptShowsOnceItsConditionsAreMet() throws Exception {
        // The rating library keeps the first app it was given: this test's app starts it anew,
        // installed two days ago.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // 2 * 86400000 ms is two days, so the stored install date is already old enough for the
        // prompt's conditions.
        host.app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        // Running the app's onCreate again sets up the rating library with this app's preferences,
        // so opening the screen can show the prompt.
        host.app.onCreate();
        open();
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(screen.getString(R.string.rate_popup_text), shadowOf(prompt).getMessage().toString());
    }
}
