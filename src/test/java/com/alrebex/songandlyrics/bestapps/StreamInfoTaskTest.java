/*
 * Tests StreamInfoTask against a local HttpServer that stands in for a stream server's status
 * page. Each test sets the shared page field before calling lookup, and the handler reads it on
 * every request. lookup runs the task, blocks on get for up to 20 seconds and then idles the main
 * looper so that the callback stores its result.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {

    private HttpServer server;
    private String page;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; streamUrl reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Like a stream server, it answers the status page only to browsers.
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Anything without a "Mozilla" User-Agent gets a 403, though the body is still sent,
            // so the parsing test passes only if the task sends such a header.
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla") ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // Only /7.html is served, so the task must derive that path on the same host and port from
        // this stream URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    private StreamInfo lookup(String url) throws Exception {
        // A one-element array lets the lambda hand its result out.
        final StreamInfo[] result = new StreamInfo[1];
        StreamInfoTask task = new StreamInfoTask(info -> result[0] = info);
        task.execute(url);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void statusPageOfTheStreamServerIsParsed() throws Exception {
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,10,100,5,128,Band, The - Song, Part 2</body></html>";
        StreamInfo info = lookup(streamUrl());

        assertFalse(info.failed);
        LoadedTrack track = info.getTrackInfo();
        assertEquals("Band, The - Song, Part 2", track.getSongTitle());
        assertEquals(3, track.currentListeners);
        assertEquals(1, track.online);
        assertEquals(10, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(5, track.uniqueListeners);
        assertEquals(128, track.bitrate);
    }

    @Test
    public void badPageOrRefusedConnectionFails() throws Exception {
        page = "<html><body>Server is down</body></html>";
        StreamInfo info = lookup(streamUrl());
        assertTrue(info.failed);
        assertNull(info.getTrackInfo());

        String url = streamUrl();
        // The URL is taken before stopping, so the second lookup meets a refused connection.
        server.stop(0);
        assertTrue(lookup(url).failed);
    }
}
