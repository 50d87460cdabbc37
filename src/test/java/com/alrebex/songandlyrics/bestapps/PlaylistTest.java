/*
 * Tests how Playlist moves between tracks under each repeat and shuffle mode, and how
 * Playlist.Builder expands playlist-type entries by fetching them from a local HTTP server. The
 * server answers every path: names ending in .m3u get an M3U body, everything else gets a PLS
 * body, and paths starting with /missing get status 404. Each request raises requests, and if
 * cancelDuringFetch is set, cancels that builder while its fetch is still running. This lets a
 * test stop a build from inside its network call.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrebex.songandlyrics.bestapps.Playlist.AdvanceReason;
import com.alrebex.songandlyrics.bestapps.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them.
     */
    private volatile Playlist.Builder cancelDuringFetch;
    private volatile int requests;

    /**
     * File names, titles and descriptions all share the same three names, and the type array is
     * empty. PlaylistManagerTest uses this playlist too.
     */
    static Playlist threeTracks() {
        String[] three = {"a.ogg", "b.ogg", "c.ogg"};
        return new Playlist.Builder("p", "P").addTracks(three, three, three, new String[0]).build();
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests++;
            if (cancelDuringFetch != null) {
                cancelDuringFetch.cancel();
            }
            // The M3U body gives three entries: a live stream with length -1, song.mp3 as a
            // relative name that the expansion resolves against the list's URL, and plain.mp3 with
            // no info line. The PLS body lists File2 before File1, yet the expansion test expects
            // "one" before "two".
            String body = path.endsWith(".m3u")
                    ? "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/live\n#EXTINF:120,Song\nsong.mp3\nplain.mp3\n"
                    : "[playlist]\nNumberOfEntries=2\nFile2=http://127.0.0.1/two.mp3\nLength2=90\n"
                    + "File1=http://127.0.0.1/one\nTitle1=Station\nLength1=-1\n";
            byte[] bytes = body.getBytes("UTF-8");
            // Any path starting with /missing gets a 404, but still gets the same body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Under the default mode, a track ending on the last index stops playback (false) and stays
     * put, while a manual advance wraps round to 0. ONE_TRACK replays the same index when a track
     * ends but still moves on when advanced by hand. ALL_TRACKS wraps from 2 to 0 when a track
     * ends, and previous() wraps from 0 back to 2.
     */
    @Test
    public void advanceFollowsRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    /**
     * Shuffling after choosing index 1 keeps track 1 first. Track-ended advances then visit each
     * of the other tracks once before returning false, and played.add fails on any repeat. A
     * manual advance after that returns to index 1, the start of the shuffled order.
     */
    @Test
    public void shuffleStartsAtCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(1);
        while (playlist.advance(AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void expandsM3uAndPlsEntries() {
        // The M3U row expands into 3 items (0 to 2), the asset stays as item 3, and the PLS row
        // gives items 4 and 5, which makes 6 in all. plain.mp3 has no title of its own, so item 2
        // takes the row's title "Row", and item 5 takes the description of the row it came from.
        Playlist playlist = new Playlist.Builder("p", "P").addTracks(
                new String[]{base + "list.m3u", "x.ogg", base + "list.pls"},
                new String[]{"Row", "X", "Row 2"}, new String[]{"D", "", "D2"},
                new String[]{"playlist", "asset", "playlist"}).build();
        assertEquals(6, playlist.size());
        AudioItem live = playlist.getItem(0);
        assertEquals(AudioItem.Source.LIVE, live.source);
        assertEquals("Radio One", live.title);
        assertEquals(AudioItem.Source.REMOTE, playlist.getItem(1).source);
        assertEquals(base + "song.mp3", playlist.getUri(1));
        assertEquals("Row", playlist.getItem(2).title);
        assertEquals(AudioItem.Source.ASSET, playlist.getItem(3).source);
        assertEquals("Station", playlist.getItem(4).title);
        assertTrue(playlist.getItem(4).source.isLive());
        assertEquals("http://127.0.0.1/two.mp3", playlist.getUri(5));
        assertEquals("D2", playlist.getItem(5).description);
    }

    @Test
    public void failedOrCancelledExpansionBuildsNothing() {
        String[] one = {base + "missing.m3u"};
        String[] type = {"playlist"};
        // The 404 for missing.m3u makes build() return null instead of a partial playlist.
        Playlist.Builder failed = new Playlist.Builder("p", "P").addTracks(one, one, one, type);
        assertNull(failed.build());
        Playlist.Builder cancelled = cancelDuringFetch = new Playlist.Builder("p", "P");
        // Reset because the failed build above has already made one request.
        requests = 0;
        String[] two = {base + "a.m3u", base + "b.pls"};
        assertNull(cancelled.addTracks(two, two, two, new String[]{"playlist", "playlist"}).build());
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isRunning());
        // The handler cancels the builder during the first fetch, so b.pls is never requested, and
        // the count stays at 1.
        assertEquals(1, requests);
    }
}
