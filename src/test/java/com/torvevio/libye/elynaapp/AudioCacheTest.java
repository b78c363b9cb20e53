/*
 * These tests run under Robolectric against a local HttpServer on a free port. setUp clears the
 * static cache maps for every file name used here and serves three endpoints: a full track, an
 * HTML page and a slow track that cancels itself halfway. Each test launches the screen through
 * host, takes the bound AudioCacheService, and drives it with action intents that cacheAction
 * sends and then settles before any assertion.
 */
package com.torvevio.libye.elynaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.torvevio.libye.elynaapp.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache as the screen binds it: opening and merging cache files, downloads from a local
 * HTTP server, deletes, saves and loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix for action and extra names. For example, "DOWNLOAD" becomes P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.torvevio.libye.elynaapp.";
    /**
     * Filled in setUp from a seeded Random, so every run serves the same 40000 bytes.
     */
    private static final byte[] TRACK = new byte[40000];

    private final Host host = new Host();
    /**
     * Counts requests to /track.mp3, so a repeated DOWNLOAD can be shown not to fetch again.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private FileDownloader downloader;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(TRACK);
        // Putting null for each file name keeps a map stored by an earlier test in this process
        // from being reused.
        for (String name : new String[] {"audio_cache.dat", "Audio487937_cache.dat", "copy.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        // Kept so the /slow.mp3 handler can send the CANCEL to the very downloader doing the
        // transfer.
        downloader = host.service(FileDownloader.class);
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> {
            fetches.incrementAndGet();
            ex.sendResponseHeaders(200, TRACK.length);
            ex.getResponseBody().write(TRACK);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            // The text/html content type is what makes this download end in ERROR; the length 6
            // matches "<html>".
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<html>".getBytes());
            ex.close();
        });
        // Sends half the track, then delivers the CANCEL to the downloader while the download
        // runs, then the rest.
        server.createContext("/slow.mp3", ex -> {
            // 80000 bytes are announced but only 40000 are sent before the cancel, so the transfer
            // is still open when it arrives.
            ex.sendResponseHeaders(200, 2 * TRACK.length);
            OutputStream out = ex.getResponseBody();
            out.write(TRACK);
            out.flush();
            // Called directly on the server thread rather than queued through startService, so the
            // CANCEL reaches the downloader mid-transfer.
            downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                    .putExtra(P + "extra.FROM_URI", url("/slow.mp3")), 0, 0);
            out.write(TRACK);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // Binding the screen opens audio_cache.dat and merges the screen's own cache file into it.
    @Test
    public void launchOpensSharedCacheAndMergesScreenCache() throws Exception {
        writeCache("audio_cache.dat", url("/shared.mp3"));
        writeCache("Audio487937_cache.dat", url("/own.mp3"));
        launch();

        // The shared file stays current, the screen's entry is merged with its status and
        // position, and the screen's own file and map are both gone.
        assertEquals("audio_cache.dat", cache.currentFile);
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals(1234, cache.getItem(url("/shared.mp3")).position);
        assertEquals(CacheStatus.PAUSED, cache.getItem(url("/own.mp3")).status);
        assertEquals(1234, cache.getItem(url("/own.mp3")).position);
        assertFalse(host.app.getFileStreamPath("Audio487937_cache.dat").exists());
        assertNull(AudioCacheService.getCacheMap("Audio487937_cache.dat"));
    }

    // DOWNLOAD stores the track and marks it kept; a second DOWNLOAD only reports it cached.
    @Test
    public void downloadStoresTrackAndRepeatIsAlreadyInCache() throws Exception {
        launch();
        // Collects the FROM_URI of every ALREADY_IN_CACHE broadcast.
        List<String> already = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                already.add(intent.getStringExtra(P + "extra.FROM_URI"));
            }
        }, filter);
        String url = url("/track.mp3");

        cacheAction("DOWNLOAD", "FROM_URI", url);
        assertEquals(CacheStatus.DOWNLOADED, cache.getItem(url).status);
        assertTrue(cache.getItem(url).kept);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));
        assertTrue(already.isEmpty());
        assertTrue(shadowOf(cache).isForegroundStopped());

        cacheAction("DOWNLOAD", "FROM_URI", url);
        assertEquals(List.of(url), already);
        // A count of one shows that the second DOWNLOAD never reached the server.
        assertEquals(1, fetches.get());
        assertTrue("no download runs, so no download notification", shadowOf(cache).isForegroundStopped());
    }

    // DELETE removes the downloaded file and resets the item to READY and not kept.
    @Test
    public void deleteRemovesFileAndResetsItem() {
        launch();
        String url = url("/track.mp3");
        cacheAction("DOWNLOAD", "FROM_URI", url);
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        cacheAction("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertEquals(CacheStatus.READY, cache.getItem(url).status);
        assertFalse(cache.getItem(url).kept);
        assertFalse(cache.isItemCached(url));
    }

    // SAVE_CACHE writes the map to a file and LOAD_CACHE reads the same items back from it.
    @Test
    public void saveThenLoadGivesBackSameItems() {
        launch();
        String url = url("/track.mp3");
        cacheAction("DOWNLOAD", "FROM_URI", url);
        // other.mp3 is never downloaded, so an item with no file also has to round-trip.
        cache.setItemPosition(url, 42000);
        cache.setItemStatus(url("/other.mp3"), CacheStatus.STOPPED);

        cacheAction("SAVE_CACHE", "FILENAME", "copy.dat");
        // Drops the stored map so that the map checked below is the one LOAD_CACHE reads from the
        // file.
        AudioCacheService.putCacheMap("copy.dat", null);
        cacheAction("LOAD_CACHE", "FILENAME", "copy.dat");

        AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
        assertNotSame(cache.cacheMap, loaded);
        for (String key : new String[] {url, url("/other.mp3")}) {
            // Compared as strings, so a mismatch shows file, status, kept and position together.
            assertEquals(state(cache.getItem(key)), state(loaded.getCacheItem(key)));
        }
    }

    // A text/html answer ends the download in ERROR; a CANCEL during the transfer ends it in
    // CANCELLED without a partial file.
    @Test
    public void htmlAnswerEndsInErrorAndCancelEndsInCancelled() {
        launch();

        cacheAction("DOWNLOAD", "FROM_URI", url("/page.mp3"));
        assertEquals(CacheStatus.ERROR, cache.getItem(url("/page.mp3")).status);
        assertFalse(cache.isItemCached(url("/page.mp3")));

        cacheAction("DOWNLOAD", "FROM_URI", url("/slow.mp3"));
        assertEquals(CacheStatus.CANCELLED, cache.getItem(url("/slow.mp3")).status);
        // A cancelled transfer leaves no partial file behind.
        assertFalse(new File(cache.getItemPath(url("/slow.mp3"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private void launch() {
        host.launch();
        cache = host.service(AudioCacheService.class);
    }

    private void cacheAction(String action, String extra, String value) {
        // The action and extra names are built from P; the value is always sent as a String extra.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        // Settled before returning, so every caller's assertions see the action's finished result.
        host.settle();
    }

    private void writeCache(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // PAUSED and 1234 are the values the launch test expects for both the shared and the
        // merged key.
        map.setStatus(key, CacheStatus.PAUSED);
        map.setPosition(key, 1234);
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String state(CacheItem item) {
        // Covers the four fields that save and load must preserve.
        return item.file + " " + item.status + " " + item.kept + " " + item.position;
    }
}
