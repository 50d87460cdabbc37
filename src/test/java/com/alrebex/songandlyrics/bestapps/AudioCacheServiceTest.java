/*
 * Tests the audio cache service against a local HTTP server. The tests cover queuing and
 * downloading, finding a file in the cache, saving and reloading the cache map, deleting,
 * rejecting HTML, cancelling, merging another cache file, recording a download for a cache that is
 * not current, and least-recently-used eviction. setUp runs AsyncTasks inline and registers two
 * cache files. It also starts the server and a receiver that records the last segment of each
 * broadcast action, then starts one service with audio_cache.dat as its current file. Robolectric
 * never runs the worker services, so run() takes each one's next queued request and calls
 * onHandleIntent directly. That lets every test drive the downloader, saver, loader and updater in
 * a chosen order.
 */
package com.alrebex.songandlyrics.bestapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.alrebex.songandlyrics.bestapps.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * This is the body of every response, and the saved file must hold exactly these bytes.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * /slow/ responses wait on this latch, which keeps a download in progress until tearDown
     * counts it down or ten seconds pass.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Every service controller started is kept here, so tearDown can destroy each one, including
     * those a test replaced.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private AudioCacheService service;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the part after the last dot is kept, so "...broadcast.DOWNLOADED" is recorded
            // as "DOWNLOADED", the form the tests look for.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so their results are already posted to the main
        // looper when idle() runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both cache file names are registered before any service uses them; other.dat lets a test
        // switch the current file away from audio_cache.dat.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("other.dat", null);
        // Serves SONG as audio, or as a page for *.html; /slow/* then waits for release
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A response length of 0 selects chunked transfer, so the body can be written and then
            // held open.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(SONG);
            // The flush sends the bytes before any wait, so the client sees progress while a
            // /slow/ response stays open.
            out.flush();
            try {
                if (path.startsWith("/slow/")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.close();
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter("com.alrebex.songandlyrics.bestapps.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.alrebex.songandlyrics.bestapps.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startService();
        service.setCurrentFile("audio_cache.dat");
        // The service's own start requests are cleared, so next() sees only the requests a test
        // makes.
        shadowOf(app).clearStartedServices();
    }

    // The local broadcast manager outlives each test, so every receiver is unregistered
    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    private AudioCacheService startService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        // The controller stays in the list for tearDown, and only the service instance is
        // returned.
        return services.get(services.size() - 1).get();
    }

    private static void idle() {
        // Runs the work posted to the main looper, including inline AsyncTask results and local
        // broadcast delivery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The next request started for the given service; requests for other services are skipped
    private Intent next(Class<? extends Service> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    // Run the next request of the given worker service as its worker thread would
    private void run(Class<? extends Service> type) throws Exception {
        Intent intent = next(type);
        // The worker is created with the request as its intent. Its protected onHandleIntent is
        // then invoked through reflection on the test thread.
        ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(worker.get(), intent);
        worker.destroy();
        // Destroying the worker and idling deliver whatever it posted back, before the caller
        // asserts.
        idle();
    }

    private String download(String name) throws Exception {
        String uri = base + name;
        // The service must accept the request, and the item stays QUEUED only until the downloader
        // request is run.
        assertTrue(service.download(uri, false, false, null));
        assertEquals(CacheState.QUEUED, service.getCacheItem(uri).state);
        run(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadIsCachedSavedAndLoadedByFreshService() throws Exception {
        String uri = download("song.mp3");
        String path = service.getFilePath(uri);
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isCached(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(broadcasts.contains("DOWNLOADED"));

        // Asked again, it is found in the cache without a download
        service.download(uri, false, false, null);
        // The cache hit is reported through posted work, so READY and ALREADY_IN_CACHE appear only
        // after idling.
        idle();
        assertEquals(CacheState.READY, service.getCacheItem(uri).state);
        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        // Nothing is downloaded, so the service does not stay in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());

        // The finished download saved the cache; a fresh service loads it back
        run(AudioCacheSaver.class);
        // The first service is destroyed and taken out of the list, so tearDown does not destroy
        // it a second time.
        services.remove(0).destroy();
        // The cache file is registered again before the fresh service starts.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = startService();
        // An item recorded before the service has a cache file joins the loaded cache
        fresh.setItemStatus("http://host/new.mp3", CacheState.QUEUED);
        fresh.setCurrentFile("audio_cache.dat");
        // The loader reads the file the saver wrote, and the earlier QUEUED item must survive the
        // load.
        run(AudioCacheLoader.class);
        assertTrue(fresh.isCached(uri));
        assertTrue(fresh.containsItem("http://host/new.mp3"));
        // An identical path shows that a reloaded entry keeps its file location.
        assertEquals(path, fresh.getFilePath(uri));
    }

    @Test
    public void deleteRemovesFileAndUnpins() throws Exception {
        String uri = download("song.mp3");
        File file = new File(service.getFilePath(uri));
        assertTrue(service.deleteCache(uri));
        // Idling delivers the DELETED broadcast.
        idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void htmlResponseEndsInError() throws Exception {
        // The server labels .html responses text/html. The download then ends in ERROR and leaves
        // no file behind.
        String uri = download("page.html");
        assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "slow/song.mp3";
        service.download(uri, false, false, null);
        Intent request = next(FileDownloader.class);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // The downloader runs on its own thread because the /slow/ response blocks. The main
        // thread keeps idling so broadcasts arrive.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        // This loop waits up to five seconds for the first PROGRESS broadcast, the sign that the
        // transfer has started.
        for (long end = System.currentTimeMillis() + 5000; !broadcasts.contains("PROGRESS") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(CacheState.DOWNLOADING, service.getCacheItem(uri).state);

        service.cancelDownload(uri);
        // The cancel request goes to the same downloader instance through startCommand, while its
        // onHandleIntent is still running on the worker thread.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        worker.join(3000);
        // The worker must end within three seconds, even though the server is still holding the
        // response open.
        assertFalse(worker.isAlive());
        downloader.destroy();
        idle();
        assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
        // A cancelled download leaves no partial file.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void mergeAndDeleteTakesInOtherCacheFileOnce() throws Exception {
        // A separate map with capacity 8 and one downloaded entry is saved under the name the
        // merge is given.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded("http://host/old.mp3", true);
        other.save(app, "Audio626371_cache.dat");
        service.setItemStatus("http://host/new.mp3", CacheState.QUEUED);

        // The merge queues a loader request. The in-memory QUEUED item must still be there once
        // the other file's entry is added.
        service.mergeAndDelete("Audio626371_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached("http://host/old.mp3"));
        assertTrue(service.containsItem("http://host/new.mp3"));
        assertFalse(app.getFileStreamPath("Audio626371_cache.dat").exists());

        // With the file deleted, a second merge starts no request at all.
        service.mergeAndDelete("Audio626371_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void updaterRecordsDownloadOfAnotherCache() throws Exception {
        String uri = base + "song.mp3";
        service.download(uri, false, false, null);
        // Switching the current file before the download runs leaves audio_cache.dat out of memory
        // when the result arrives.
        service.setCurrentFile("other.dat");
        run(FileDownloader.class);
        // The updater records the result in audio_cache.dat on disk, while the in-memory map of
        // other.dat never gains the item.
        run(AudioCacheUpdater.class);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertFalse(service.containsItem(uri));
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat", 8).isCached(uri));
    }

    @Test
    public void evictionPastCapacityDeletesLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map with capacity 2 and a listener that records each removal as its uri followed by
        // its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + success));
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(map.makePath("u" + i));
            files[i].getParentFile().mkdirs();
            assertTrue(files[i].createNewFile());
            map.setPath("u" + i, files[i].getPath());
            // Using u0 leaves u1 the least recently used
            map.getState("u0");
        }
        // Deletion is reported through posted work, so the listener runs only on idle.
        idle();
        // Adding u2 takes the map past 2 entries, u1 is the least recently used, and its file
        // deletion succeeded.
        assertEquals(Arrays.asList("u1true"), deleted);
        assertFalse(files[1].exists() || map.contains("u1"));
        assertTrue(files[0].exists() && files[2].exists());
    }
}
