/*
 * Robolectric tests of the audio download cache. Each test starts a loopback HTTP server that
 * serves a known tone, an HTML page, a 404 and a download that stalls midway, then sends
 * AudioCacheService intents the way the screen does and checks the files on disk, the saved map
 * file, cache states and the local broadcasts a receiver collects. AppHost hands started intents
 * to single service instances and drains loopers and background work between steps. Further tests
 * cover the map saver, merging of the screen's older cache file, dropping entries whose file
 * vanished, and AudioCacheMap merging and serialising on its own.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone";
    /**
     * 60000 bytes, so the slow handler can send its first 10000 and hold back the rest.
     */
    private static final byte[] TONE = new byte[60000];
    /**
     * slowStarted opens once the slow handler has sent its first part; slowRelease lets it send
     * the rest, and tearDown opens it too.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Wrapped as synchronized, and heard iterates it inside synchronized (heard), as such a list
     * requires.
     */
    private final List<Intent> heard = Collections.synchronizedList(new ArrayList<>());
    private volatile String accept;
    private HttpServer server;
    private String base;
    private AppHost host;
    private Application app;

    static {
        // A pattern that does not repeat every 256 bytes, so a byte-for-byte comparison catches
        // data written at the wrong offset.
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) (i * 31 + i / 253);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer takes -1 as no body and 0 as a chunked body of unknown length, so an empty
        // body is announced as -1.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void setUp() throws IOException {
        // a new process starts with no registered maps
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio440432_cache.dat", null);
        // Binds to loopback on a free port the system picks; the cached pool lets the slow handler
        // block without holding up other requests.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, 200, "audio/mpeg", TONE);
        });
        server.createContext("/page.mp3", exchange -> send(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> send(exchange, 404, "text/plain", new byte[0]));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced up front, so stopping after 10000 bytes leaves the
            // client waiting for the rest.
            exchange.sendResponseHeaders(200, TONE.length);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(TONE, 0, 10000);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(TONE, 10000, TONE.length - 10000);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        // Listens for the cache's four broadcasts; the default category is added because
        // IntentFilter matches only intents whose categories all appear in the filter.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(P + ".AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    /** Sends a cache request as the screen's handlers do without a bound service. */
    private void request(String action, String url) {
        app.startService(new Intent(P + ".AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + ".extra.FROM_URI", url));
        // drain returns after 25 quiet rounds in a row or 20 seconds, so the download and its
        // broadcasts have normally finished by then.
        host.drain();
    }

    /**
     * True when any collected broadcast has this action and its extra, named without the prefix,
     * contains text; e.g. ("ERROR", "ERROR_MESSAGE", "404") matches an error whose message
     * mentions that status.
     */
    private boolean heard(String action, String extra, String text) {
        synchronized (heard) {
            for (Intent intent : heard) {
                String value = intent.getStringExtra(P + ".extra." + extra);
                if (intent.getAction().equals(P + ".AudioCache.broadcast." + action) && value != null && value.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads a map file from app-private storage into a fresh map, so checks see what was saved
     * rather than what the service holds in memory.
     */
    private AudioCacheMap readMap(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(app.openFileInput(name))) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes a map file with one entry marked cached and DOWNLOADED but with no audio file behind
     * it, like a map left by an earlier run.
     */
    private void writeMap(String name, String url) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCacheKey(url, map.makeCacheKey(url));
        map.setCached(url, true);
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, 0))) {
            map.write(out);
        }
    }

    @Test
    public void downloadIsCachedSavedReportedOnceKeptOverRestartAndDeleted() throws Exception {
        host.start();
        String url = base + "/tone.mp3";
        request("DOWNLOAD", url);
        AudioCacheService cache = host.service(AudioCacheService.class);
        File file = new File(cache.getLocalPath(url));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.cacheMap.getState(url));
        assertTrue(heard("DOWNLOADED", "FROM_URI", url));
        assertTrue(readMap("audio_cache.dat").isCached(url));

        // A second download of the same URL is answered from the map with ALREADY_IN_CACHE.
        request("DOWNLOAD", url);
        assertTrue(heard("ALREADY_IN_CACHE", "FROM_URI", url));
        // nothing was queued, so the service stays out of the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());

        // the screen and the service end, then the process (and its registry) goes
        host.controller.pause().stop().destroy();
        // The service is destroyed by hand, since AppHost never stops services itself.
        cache.onDestroy();
        host.drain();
        // Clearing the registry and making a new AppHost with no service instances stands for a
        // new process, which must read the map back from its file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host = new AppHost();
        host.start();
        cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(url));
        assertEquals(file.getPath(), cache.getLocalPath(url));

        request("DELETE", url);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertTrue(heard("DELETED", "FROM_URI", url));
    }

    @Test
    public void statusChangeWhileTheSaverWritesIsSavedWhenTheServiceEnds() throws Exception {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = base + "/tone.mp3";
        request("DOWNLOAD", url);
        // saveFile queues an AudioCacheSaver start; that intent is taken from the started list and
        // run by hand on the next statement instead of through drain.
        cache.saveFile("audio_cache.dat");
        // the saver writes, then the item changes before its SAVED reaches the service
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        cache.setState(url, CacheItem.CacheState.PLAYING);
        // Only now does the saver's reply reach the service, after the state change.
        shadowOf(Looper.getMainLooper()).idle();
        cache.onDestroy();
        host.drain();
        // The file must hold PLAYING, so onDestroy has to save again when the state changed after
        // the saver's write.
        assertEquals(CacheItem.CacheState.PLAYING, readMap("audio_cache.dat").getState(url));
    }

    @Test
    public void htmlPagesHttpErrorsAndRefusedConnectionsEndInErrorWithNothingCached() throws Exception {
        int closedPort;
        // A port from a socket that is then closed has no listener, so connecting to it is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Three failures: a 200 reply of type text/html, a 404, and a refused connection.
        for (String url : new String[] {base + "/page.mp3", base + "/missing.mp3", "http://127.0.0.1:" + closedPort + "/x.mp3"}) {
            request("DOWNLOAD", url);
            assertEquals(url, CacheItem.CacheState.ERROR, cache.cacheMap.getState(url));
            assertFalse(url, cache.isCached(url));
            assertFalse(url, new File(cache.getLocalPath(url)).exists());
            assertFalse(url, new File(cache.getLocalPath(url) + ".part").exists());
        }
        assertTrue(heard("ERROR", "ERROR_MESSAGE", "text/html"));
        assertTrue(heard("ERROR", "ERROR_MESSAGE", "404"));
    }

    @Test
    public void cancelDuringSlowDownloadEndsCancelled() throws Exception {
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        String url = base + "/slow.mp3";
        app.startService(new Intent(P + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + ".extra.FROM_URI", url));
        // requests are handed on by hand here: draining would wait for the download to end
        long end = System.currentTimeMillis() + 10000;
        // Hands on started intents every 10 ms until the server has sent the first part, for at
        // most ten seconds.
        while (!slowStarted.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            handOn();
        }
        // The cancel goes to FileDownloader while the server still holds back the rest of the
        // body.
        app.startService(new Intent(P + ".FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + ".extra.FROM_URI", url));
        handOn();
        // Releasing the server only after the cancel was handed on makes the download end by
        // cancellation, not by completion.
        slowRelease.countDown();
        host.drain();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.cacheMap.getState(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getLocalPath(url)).exists());
        assertFalse(new File(cache.getLocalPath(url) + ".part").exists());
    }

    /**
     * Idles the main looper, then delivers every started intent to its service's single instance,
     * always with start id 1.
     */
    private void handOn() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            host.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, 1);
        }
    }

    @Test
    public void oldScreenCacheFileIsMergedIntoTheSharedMapOnceAndDeleted() throws Exception {
        writeMap("audio_cache.dat", "http://h/shared.mp3");
        writeMap("Audio440432_cache.dat", "http://h/old.mp3");
        host.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached("http://h/shared.mp3"));
        assertTrue(cache.isCached("http://h/old.mp3"));
        assertFalse(app.getFileStreamPath("Audio440432_cache.dat").exists());

        // An old file that appears again in the same process, with the registry still set, is not
        // merged a second time and stays on disk.
        writeMap("Audio440432_cache.dat", "http://h/later.mp3");
        host.controller.pause().stop().destroy();
        host.start();
        assertFalse(cache.isPresent("http://h/later.mp3"));
        assertTrue(app.getFileStreamPath("Audio440432_cache.dat").exists());
    }

    @Test
    public void syncTaskOfTheReturningScreenReleasesACachedTrackWhoseFileVanished() throws Exception {
        // The map lists bells.wav as cached, but no file exists at its local path.
        writeMap("audio_cache.dat", "bells.wav");
        host.start();
        host.controller.pause().stop();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached("bells.wav"));
        // Returning to the screen starts the check of cached entries' files; the entry stays in
        // the map but is no longer cached.
        host.controller.restart().resume();
        host.drain();
        assertTrue(cache.isPresent("bells.wav"));
        assertFalse(cache.isCached("bells.wav"));
    }

    @Test
    public void mapMergeKeepsTheOtherMapsEntriesDeletesDroppedFilesAndSurvivesSaveAndLoad() throws Exception {
        // Static folder that getLocalPath joins with each key, e.g. key "a-new.mp3" gives cacheDir
        // + "/a-new.mp3".
        AudioCacheMap.directory = app.getCacheDir().getPath();
        List<String> deleted = new ArrayList<>();
        List<CacheItem.CacheState> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((id, path, ok) -> deleted.add(id + " " + path + " " + ok));
        map.statusListener = (id, state) -> changes.add(state);
        File oldFile = new File(app.getCacheDir(), "a-old.mp3");
        assertTrue(oldFile.createNewFile());
        map.setCacheKey("a", "a-old.mp3");
        map.setCached("a", true);
        map.setCacheKey("b", "b.mp3");
        map.setPosition("b", 7);
        map.setState("b", CacheItem.CacheState.QUEUED);
        map.setState("b", CacheItem.CacheState.QUEUED);
        assertEquals(Collections.singletonList(CacheItem.CacheState.QUEUED), changes);

        AudioCacheMap other = new AudioCacheMap(null);
        other.setCacheKey("a", "a-new.mp3");
        other.setState("a", CacheItem.CacheState.DOWNLOADING);
        other.setCacheKey("c", "c.mp3");
        // other has a new key and DOWNLOADING for "a", nothing for "b", and a new "c"; the merge
        // takes other's "a" and "c" and keeps this map's "b".
        map.merge(other);
        // Draining lets the deletion of the dropped file finish before it is checked.
        host.drain();
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getState("a"));
        assertFalse(map.isCached("a"));
        assertEquals(app.getCacheDir() + "/a-new.mp3", map.getLocalPath("a"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("b"));
        assertTrue(map.isPresent("c"));
        assertFalse(oldFile.exists());
        // Only a-old.mp3, whose key the merge replaced, is deleted, and the listener gets success
        // as true.
        assertEquals(Collections.singletonList("a " + oldFile.getPath() + " true"), deleted);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A write and read round trip keeps the local path, state, position and the merged entry.
        map.write(new DataOutputStream(bytes));
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(map.getLocalPath("a"), loaded.getLocalPath("a"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("b"));
        assertEquals(7, loaded.getItem("b").position);
        assertTrue(loaded.isPresent("c"));
        assertEquals("", loaded.getLocalPath("none"));
        assertTrue(map.makeCacheKey("http://h/x.mp3?v=1").endsWith(".mp3"));
        assertNotEquals(map.makeCacheKey("http://h/x.mp3"), map.makeCacheKey("http://h/y.mp3"));
    }
}
