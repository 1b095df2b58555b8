/*
 * Robolectric tests drive AudioCacheService through its intent actions and check the broadcasts it
 * sends, the cache state and the files. A local HttpServer on a free port serves three paths: a
 * short sound, an HTML page named like a sound, and a slow sound that sends half its body and then
 * waits on the release latch. The helpers build URLs for that port, send actions, filter the
 * application's recorded broadcasts, and wait on conditions through host.until. Each test starts
 * with no current playlist and an AudioCacheService obtained from a new Host.
 */
package com.alvario.Pac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final byte[] SOUND = "RIFF sound bytes".getBytes();
    private Host host;
    private AudioCacheService cache;
    private HttpServer server;
    /**
     * Holds /slow.wav in the middle of its body until the cancel test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Clears the playlist manager's static current playlist so that an earlier test cannot
        // affect this one.
        Audio114841_PlaylistManager.setCurrentPlaylist(null);
        // Port 0 lets the system pick a free port; url reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.createContext("/page.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Six is the length of "<html>"; the text/html type is what the cache must refuse.
            exchange.sendResponseHeaders(200, 6);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<html>".getBytes());
            }
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // A length of 0 makes HttpServer send a chunked body of unknown length, so the handler
            // can write it in two parts.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
                // Flushing sends the first part to the client, so the download counts as started
                // while the handler still waits.
                out.flush();
                // The wait lasts at most five seconds, so the server finishes even when a test
                // never counts down.
                release.await(5, TimeUnit.SECONDS);
                out.write(SOUND);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Releasing the latch before stop lets a waiting /slow.wav handler finish instead of
        // holding up the server.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String uri) {
        host.app.startService(new Intent("com.alvario.Pac.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.alvario.Pac.extra.FROM_URI", uri));
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // The shadow keeps every broadcast the application sent during the test, so these lists
        // only grow and counts are cumulative.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if (intent.getAction().equals("com.alvario.Pac.AudioCache.broadcast." + action))
                found.add(intent);
        return found;
    }

    private List<String> states(String uri) {
        List<String> found = new ArrayList<>();
        for (Intent intent : broadcasts("STATUS_CHANGE"))
            if (uri.equals(intent.getStringExtra("com.alvario.Pac.extra.FILE")))
                found.add(intent.getStringExtra("com.alvario.Pac.extra.STATUS"));
        return found;
    }

    private String download(String path) {
        String uri = url(path);
        send("DOWNLOAD", uri);
        host.until("the download", () -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadLandsInTheCacheOnceAndRefusesAPage() throws Exception {
        String uri = download("/song.wav");
        // The download must pass through exactly these states, in this order, each once.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        assertTrue(cache.hasFile(uri));
        File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(1, broadcasts("DOWNLOADED").size());

        // A second request for a cached URL is answered with ALREADY_IN_CACHE and the existing
        // path instead of a new download.
        send("DOWNLOAD", uri);
        host.until("the answer", () -> broadcasts("ALREADY_IN_CACHE").size() == 1);
        assertEquals(file.getPath(), broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra("com.alvario.Pac.extra.TO_PATH"));

        String page = url("/page.wav");
        send("DOWNLOAD", page);
        host.until("the refusal", () -> cache.getStatus(page) == CacheItem.CacheState.ERROR);
        // The ERROR broadcast's FILE extra must mention the refused content type, and no file may
        // be left behind.
        assertTrue(broadcasts("ERROR").get(0).getStringExtra("com.alvario.Pac.extra.FILE").contains("text/html"));
        assertFalse(cache.hasFile(page));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = url("/slow.wav");
        send("DOWNLOAD", uri);
        // The cancel must arrive while the server is holding the body, so the test waits for
        // DOWNLOADING first.
        host.until("the download to start", () -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        // The cancel goes to FileDownloader directly, not through AudioCacheService.
        host.app.startService(new Intent("com.alvario.Pac.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra("com.alvario.Pac.extra.FROM_URI", uri));
        host.step();
        // Releasing the server after the cancel is delivered lets the stream end; even so, the
        // status must become CANCELLED and the partial file must be gone.
        release.countDown();
        host.until("the cancel", () -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.hasFile(uri));
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = download("/song.wav");
        File file = new File(cache.getFilePath(uri));
        send("DELETE", uri);
        host.until("the delete", () -> broadcasts("DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.hasFile(uri));
        // After a delete, the item stays known with status READY.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(uri));

        // A delete that finishes after the service is gone still says so.
        String late = download("/song.wav?late");
        // The ?late query makes a second URL, and so a separate item, from the same server path.
        File lateFile = new File(cache.getFilePath(late));
        // deleteAudio returns at once; its DELETED broadcast arrives after the service is
        // destroyed, making two in all.
        assertTrue(cache.deleteAudio(late));
        host.destroy(AudioCacheService.class);
        host.until("the late delete", () -> broadcasts("DELETED").size() == 2);
        assertFalse(lateFile.exists());
    }

    @Test
    public void savedCacheComesBackInANewService() {
        String uri = download("/song.wav");
        String path = cache.getFilePath(uri);
        host.app.startService(new Intent("com.alvario.Pac.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.alvario.Pac.extra.FILENAME", "test_cache.dat"));
        host.until("the save", () -> broadcasts("SAVED").size() == 1);

        host.destroy(AudioCacheService.class);
        AudioCacheService next = host.service(AudioCacheService.class);
        // A new service starts empty; only LOAD_CACHE from the same file brings the item back with
        // its path and its DOWNLOADED status.
        assertFalse(next.containsItem(uri));
        host.app.startService(new Intent("com.alvario.Pac.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.alvario.Pac.extra.FILENAME", "test_cache.dat"));
        host.until("the load", () -> broadcasts("LOADED").size() == 1);
        assertTrue(next.hasFile(uri));
        assertEquals(path, next.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getStatus(uri));
    }

    @Test
    public void audioScreenBindsTheCacheWhichLoadsItsFileAndUnbindsOnStop() {
        ActivityController<Audio114841> screen = Robolectric.buildActivity(Audio114841.class).setup();
        host.until("the cache load", () -> broadcasts("LOADED").size() == 1);
        // The screen asks the cache to load a file named after the screen's class.
        assertEquals("Audio114841_cache.dat", broadcasts("LOADED").get(0).getStringExtra("com.alvario.Pac.extra.FILENAME"));
        assertEquals("Audio114841_cache.dat", cache.loadedFileName);
        // The screen holds two bound service connections while it is started; pause followed by
        // stop must release both.
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
        screen.pause().stop();
        assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
    }
}
