/*
 * Tests the playback service with the shadow media player. The tests cover play, pause, resume,
 * seek, next, previous and stop; what follows a track's end under each repeat mode; error
 * reporting; and playing a playlist that the playlist manager must load first. Commands are
 * delivered by calling onStartCommand directly. A receiver collects every STATE_CHANGED,
 * POSITION_CHANGED and ERROR broadcast, so tests can inspect the latest one. Time moves only
 * through idle(), which advances the main looper's clock. A track's end is therefore reached by
 * idling past its one-second length.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alrebex.songandlyrics.bestapps.AudioService.PlaybackState;
import com.alrebex.songandlyrics.bestapps.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The prefix shared by the app's action and extra names.
     */
    private static final String P = "com.alrebex.songandlyrics.bestapps.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    /** Three remote tracks of one second each, known to the shadow media player. */
    private static Playlist remoteTracks(String id) {
        String[] files = new String[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = "http://127.0.0.1/" + id + i + ".mp3";
            // Each URL gets a length of 1000 ms and no preparation delay. Without this entry the
            // shadow player would have no media info for the source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The same URL array fills the first three arrays, and the fourth marks every track
        // remote, which is what makes isStreaming true.
        return new Playlist.Builder(id, id).addTracks(files, files, files,
                new String[]{"remote", "remote", "remote"}).build();
    }

    @Before
    public void setUp() {
        // The app's start has the cache service started; only the intents of the test count.
        shadowOf(app).clearStartedServices();
        // Tests start with playlist p, whose three URLs end in p0, p1 and p2.
        playlist = remoteTracks("p");
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // The index extra is always set, and tests pass 0 where the command does not use it.
        service.onStartCommand(intent.putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        // idle(0) runs work that is already posted, without moving the clock.
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent lastBroadcast() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void playPauseResumeSeekSkipAndStop() {
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(playlist.getUri(1), service.getCurrentItem().uri);
        assertEquals(PlaybackState.Playing, playlist.state);
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());

        // 300 ms of playback before the pause, so the resumed position must be at least 300.
        idle(300);
        send(service.getPauseAction(), 0);
        assertEquals(PlaybackState.Paused, playlist.state);
        assertEquals("Paused", lastBroadcast().getStringExtra(P + "extra.STATE"));
        // PLAY on a paused track resumes it rather than starting over, as the position check
        // shows.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 300);

        service.seekTo(500);
        idle(0);
        // The seek is reported in the latest broadcast once posted work has run.
        assertEquals(500, lastBroadcast().getIntExtra(P + "extra.SEEK_POSITION", 0));

        // From track 1, next goes to 2 and previous returns to 1.
        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isActive());
        send(service.getPrevAction(), 0);
        assertEquals(playlist.getUri(1), service.getCurrentItem().uri);

        send(service.getStopAction(), 0);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // -1 is the position reported when there is no track.
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", lastBroadcast().getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        send(service.getPlayAction(), 1);
        // 1100 ms passes the end of the one-second clip, so playback moves on from index 1 to 2.
        idle(1100);
        assertEquals(playlist.getUri(2), service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        idle(1100);
        // After the last track, the default repeat mode stops playback.
        assertEquals(PlaybackState.Stopped, service.getState());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // ONE_TRACK replays index 0 instead of moving to 1.
        idle(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // ALL_TRACKS wraps from the last index, 2, to 0.
        idle(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void errorsStopAndAreBroadcast() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // The shadow of each player created is recorded, so the test can fire an error on the
        // newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        send(service.getPlayAction(), 0);
        // Error codes 1 and 0 are injected as if the player itself had failed.
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        idle(0);
        assertEquals(PlaybackState.Stopped, service.getState());
        // The error message names the failing URL.
        assertTrue(lastBroadcast().getStringExtra(P + "extra.ERROR_MESSAGE").contains(playlist.getUri(0)));

        // A one-track asset playlist whose title is "None". Playing it fails at once, and the
        // message names the title, since an asset has no URL to show.
        service.setPlaylist(new Playlist.Builder("a", "A").addTracks(new String[]{"none.ogg"},
                new String[]{"None"}, new String[]{""}, new String[]{"asset"}).build());
        send(service.getPlayAction(), 0);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(lastBroadcast().getStringExtra(P + "extra.ERROR_MESSAGE").contains("None"));
    }

    /** A PLAY for another playlist has it loaded by the playlist manager, then plays it. */
    @Test
    public void loadsOtherPlaylistThenPlays() throws Exception {
        // Playlist q is saved to q.json, so the manager can load it from there.
        new Playlist.PlaylistLoader(remoteTracks("q")).save(app, "q.json");
        Audio626371_PlaylistManager manager =
                Robolectric.buildService(Audio626371_PlaylistManager.class).create().get();
        sendPlayFor("q", 1, "q.json");
        // The PLAY for an unknown playlist id fires its load intent. The manager's handler is
        // invoked directly on that request.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        idle(0);
        assertEquals("q", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // Not saved yet: the load fails, and the expansion that follows has it loaded again.
        sendPlayFor("r", 0, "r.json");
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        // The manager's current playlist is set to an empty r before the expand request is
        // handled.
        Audio626371_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("r", "R").build());
        manager.onHandleIntent(PlaylistManagerTest.expandIntent(Audio626371_PlaylistManager.getPrefix())
                .putExtra(P + "PlaylistManager.extra.FILENAME", "r.json"));
        idle(0);
        // The failed load leaves q in place.
        assertEquals("q", service.getPlaylist().id);
        // The next queued request is the load that followed the expansion, and handling it brings
        // in r.
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        idle(0);
        assertEquals("r", service.getPlaylist().id);
        // No further request is left queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private void sendPlayFor(String id, int index, String filename) {
        Intent load = Audio626371_PlaylistManager.createLoadIntent(app, filename);
        // The PLAY carries the target playlist id and a way to load it when the service holds a
        // different one.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYLIST_ID", id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, id.hashCode(), load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(0);
    }
}
