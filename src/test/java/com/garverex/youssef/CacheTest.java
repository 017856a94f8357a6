/*
 * Drives AudioCacheService through started intents against a local HTTP server, then checks its
 * status map, files and broadcasts. start hands each intent to the service through Device.pump.
 * Device.await then polls until a status or flag settles, because downloads, loads and saves
 * finish on other threads. Broadcasts are read back from Robolectric's record of sent intents,
 * filtered by action. The latch keeps /slow.mp3 in DOWNLOADING until a test or tearDown opens it.
 */
package com.garverex.youssef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the actions the service broadcasts; sent() appends the event name.
     */
    private static final String OUT = "com.example.audioapp.AudioCache.broadcast.";
    /**
     * Holds back the slow reply; tearDown opens it as well, so no server thread stays blocked
     * after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        // Unknown paths answer 404. /slow.mp3 holds its second half until release.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> reply(ex, "audio/mpeg", false));
        server.createContext("/page", ex -> reply(ex, "text/html", false));
        server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", true));
        // A thread pool, so a blocked /slow.mp3 reply cannot stall the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Built through Device so that the same instance receives the started intents.
        cache = Device.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        // The latch opens first, so the slow handler can finish before the server stops.
        server.stop(0);
    }

    private void reply(HttpExchange ex, String type, boolean slow) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of 0 means a chunked reply, so the client learns no total size in advance.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            // 1000 zero bytes, the length the downloaded file is checked against.
            out.write(new byte[1000]);
            out.flush();
            if (slow) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // An interrupted wait ends the reply after its first half.
                    return;
                }
                out.write(new byte[1000]);
            }
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) {
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
        Device.pump();
    }

    private void download(String uri) {
        start("com.garverex.youssef.AudioCache.action.DOWNLOAD", "com.garverex.youssef.extra.FROM_URI", uri);
    }

    private void file(String action, String fileName) {
        start("com.example.audioapp.AudioCache.action." + action, "com.example.audioapp.extra.FILENAME", fileName);
    }

    private List<Intent> sent(String action) {
        // Broadcasts stay in the order they were sent, so index 0 is the earliest.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (OUT + action).equals(i.getAction())).collect(Collectors.toList());
    }

    private boolean reaches(String uri, CacheStatus status) {
        // Polls up to the Device.await limit; false means the status never arrived.
        return Device.await(() -> cache.getStatus(uri) == status);
    }

    @Test
    public void downloadCachesFileThenDeleteRemovesIt() {
        final String uri = url("/a.mp3");
        download(uri);
        assertTrue(reaches(uri, CacheStatus.DOWNLOADED));
        // Each status must be broadcast exactly once, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), sent("STATUS_CHANGE").stream()
                .map(i -> i.getStringExtra("com.example.audioapp.extra.STATUS")).collect(Collectors.toList()));
        final File file = new File(cache.getFilePath(uri));
        // The file sits directly in the cache directory.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(1000, file.length());

        download(uri);
        // A second download of a cached uri only reports that it is already cached.
        assertEquals(1, sent("ALREADY_IN_CACHE").size());
        // A restart fetches the cached file again and has the downloader replace it.
        cache.restartDownload(uri, 0);
        // peek leaves the intent queued, so the pump inside reaches() still delivers it.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false));
        assertTrue(reaches(uri, CacheStatus.DOWNLOADED));

        start("com.garverex.youssef.AudioCache.action.DELETE", "com.garverex.youssef.extra.FROM_URI", uri);
        assertTrue(Device.await(() -> sent("DELETED").size() == 1));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheStatus.READY, cache.getStatus(uri));
    }

    @Test
    public void httpErrorAndRefusedTypeEndInError() {
        // A 404 and a non-audio Content-Type must both end in ERROR and leave no file behind.
        for (String path : new String[] {"/missing.mp3", "/page"}) {
            final String uri = url(path);
            download(uri);
            assertTrue(path, reaches(uri, CacheStatus.ERROR));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        final List<Intent> errors = sent("ERROR");
        // Errors arrive in request order: the 404 first, then the text/html refusal.
        assertTrue(errors.get(0).getStringExtra("com.example.audioapp.extra.FILE").contains("404"));
        assertTrue(errors.get(1).getStringExtra("com.example.audioapp.extra.FILE").contains("text/html"));
    }

    @Test
    public void cancelStopsRunningDownload() {
        final String uri = url("/slow.mp3");
        download(uri);
        // The first 1000 bytes arrive, then the server blocks and the download stays in
        // DOWNLOADING.
        assertTrue(reaches(uri, CacheStatus.DOWNLOADING));
        cache.cancelDownload(uri);
        Device.pump();
        // Opened only after the cancel, so the download cannot complete before it.
        release.countDown();
        assertTrue(reaches(uri, CacheStatus.CANCELLED));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBackAndQueuedLoadWaitsForSave() {
        // Loading a file that does not exist must end the load and send exactly one ERROR.
        file("LOAD_CACHE", "none.dat");
        assertTrue(Device.await(() -> !cache.loading));
        assertEquals(1, sent("ERROR").size());

        final String uri = url("/a.mp3");
        cache.setFilePath(uri, "/x.mp3");
        cache.setCached(uri, true);
        // Two saves, each awaited, leave two files that hold the same entry.
        file("SAVE_CACHE", "one.dat");
        assertTrue(Device.await(() -> !cache.saving));
        file("SAVE_CACHE", "two.dat");
        assertTrue(Device.await(() -> !cache.saving));
        // An empty map proves that the values checked below come from the load.
        cache.cache = new AudioCacheMap();
        file("LOAD_CACHE", "one.dat");
        assertTrue(Device.await(() -> "one.dat".equals(cache.cacheFileName)));
        assertTrue(cache.isCached(uri));
        assertEquals("/x.mp3", cache.getFilePath(uri));

        // Right after queueing, one.dat is still being saved and no load has begun; only later
        // does two.dat become the cache file.
        cache.queueLoad("two.dat");
        assertEquals("one.dat", cache.savingFileName);
        assertEquals("", cache.loadingFileName);
        assertTrue(Device.await(() -> "two.dat".equals(cache.cacheFileName)));
    }

    @Test
    public void appStartLoadsCacheFile() {
        file("SAVE_CACHE", "Audio150265_cache.dat");
        assertTrue(Device.await(() -> !cache.saving));
        // Launching the activity must load this exact file by itself, with no load intent sent by
        // the test.
        Device.launch();
        assertTrue(Device.await(() -> "Audio150265_cache.dat".equals(cache.cacheFileName)));
    }
}
