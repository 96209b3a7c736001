/*
 * Starts a JDK HttpServer on a free local port serving a 3 MiB audio body, the same body with its
 * last 1000 bytes held back, and an HTML page, then drives AudioCacheService through downloading,
 * playing, saving, cancelling and deleting. Robolectric only records the services the cache asks
 * for, so nextStarted finds their intents and each one is built here. Results come back as local
 * broadcasts kept in received, and await idles the main looper until the wanted one has arrived.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Downloads into the cache through AudioCacheService and FileDownloader from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Zeros with the last byte set to 7 in setUp, so a file of the right length whose end was
     * never written still differs.
     */
    static final byte[] AUDIO = new byte[3 * 1024 * 1024];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds slow.mp3's last 1000 bytes until counted down by the cancel case or tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        AUDIO[AUDIO.length - 1] = 7;
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        // No context serves missing.mp3, so the server answers it with 404.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/sample.mp3", ex -> send(ex, 200, "audio/mpeg", AUDIO, false));
        server.createContext("/files/slow.mp3", ex -> send(ex, 200, "audio/mpeg", AUDIO, true));
        server.createContext("/files/page.mp3", ex -> send(ex, 200, "text/html", "<html/>".getBytes(), false));
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/files/";
        IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.seltatix.indiafmradios.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.seltatix.indiafmradios.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.seltatix.indiafmradios.AudioCache.broadcast.DELETED");
        // A broadcast matches only if the filter lists every category it carries, so DEFAULT is
        // listed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFilename("audio_cache.dat");
    }

    private void send(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] body, boolean hold)
            throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is declared up front, so a client cut off before the held bytes sees a
        // short body, not a complete one.
        ex.sendResponseHeaders(code, body.length);
        int held = hold ? 1000 : 0;
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, 0, body.length - held);
            // The flush lets the first part reach the client, so the downloader can report
            // progress while the rest is held.
            out.flush();
            if (hold) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            out.write(body, body.length - held, held);
        }
    }

    @After
    public void tearDown() {
        // Frees any handler still held so its thread is not left blocked once the server stops.
        release.countDown();
        server.stop(0);
    }

    static Intent nextStarted(Application app, Class<?> service) {
        Intent intent;
        // Each call consumes recorded intents up to and including the match and discards those for
        // other services, so the order of calls matters.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError(service + " was not started");
    }

    /** Starts the FileDownloader the cache service asked for, as the system would. */
    static ServiceController<FileDownloader> startDownloader(Application app) {
        Intent intent = nextStarted(app, FileDownloader.class);
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private Intent await(String action, String extra, String value) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds; each round idles the main looper so queued
        // broadcasts reach received. Every intent received so far is searched, earlier steps'
        // included.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().endsWith(action) && value.equals(intent.getStringExtra(extra))) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " " + value);
    }

    @Test
    public void remoteFileIsDownloadedIntoTheCache() throws Exception {
        String url = base + "sample.mp3";
        // Nothing is fetched until startDownloader builds the FileDownloader the cache asked for.
        assertTrue(cache.requestDownload(url));
        startDownloader(app);

        await("STATUS_CHANGE", "com.seltatix.indiafmradios.extra.STATUS", "DOWNLOADED");
        Intent done = await("DOWNLOADED", "com.seltatix.indiafmradios.extra.FROM_URI", url);
        String path = done.getStringExtra("com.seltatix.indiafmradios.extra.TO_PATH");
        assertEquals(cache.getCachedPath(url), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.getCacheItem(url).downloaded);
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        String url = base + "sample.mp3";
        Playlist playlist = AudioServiceTest.list("remote", url);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(playlist);
        Intent play = new Intent("com.seltatix.indiafmradios.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(AudioServiceTest.EXTRA + "TRACK_INDEX", 0)
                .putExtra(AudioServiceTest.EXTRA + "PLAYLIST_ID", playlist.id);
        // The pending intent is a PLAY for track 0 of this list; a fresh request code from
        // IdGenerator keeps it from being matched to an existing equal PendingIntent.
        cache.download(url, false, true, PendingIntent.getService(app, IdGenerator.next(), play, 0));
        startDownloader(app);
        String path = await("DOWNLOADED", "com.seltatix.indiafmradios.extra.FROM_URI", url)
                .getStringExtra("com.seltatix.indiafmradios.extra.TO_PATH");

        // The shadow player only opens sources it has info for, so the cached file is registered
        // once its path is known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The PLAY intent the finished download started is delivered to the player as the system
        // would; playing a local file is not streaming.
        player.withIntent(nextStarted(app, AudioService.class)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isPlaying());
        assertFalse(player.get().isStreaming());
    }

    @Test
    public void savedCacheLoadsBackInANewService() {
        String url = base + "saved.mp3";
        cache.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag(url, true);
        // Saving goes through AudioCacheSaver, started by intent and run synchronously here with
        // handleIntent.
        cache.onStartCommand(new Intent("com.seltatix.indiafmradios.AudioCache.action.SAVE_CACHE"), 0, 1);
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(app, AudioCacheSaver.class)).create().handleIntent();

        AudioCacheService.registerCache("audio_cache.dat", null);
        // A second service with the same file name must read back what the first one saved.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentFilename("audio_cache.dat");
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(app, AudioCacheLoader.class)).handleIntent();
        // Lets anything the loader posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(url).state);
        assertTrue(second.getCacheItem(url).downloaded);
    }

    @Test
    public void missingFileAndHtmlPageEndInError() throws Exception {
        // missing.mp3 gets a 404 and page.mp3 a text/html body; both must end in ERROR with no
        // downloaded file.
        for (String url : new String[] {base + "missing.mp3", base + "page.mp3"}) {
            cache.requestDownload(url);
            startDownloader(app);
            await("STATUS_CHANGE", "com.seltatix.indiafmradios.extra.STATUS", "ERROR");
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
            assertFalse(cache.getCacheItem(url).downloaded);
            // Cleared so the next round's await cannot match this round's ERROR broadcast.
            received.clear();
        }
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String url = base + "slow.mp3";
        cache.requestDownload(url);
        ServiceController<FileDownloader> downloader = startDownloader(app);
        // PROGRESS arrives once the first part is flushed, while the server still holds the last
        // 1000 bytes, so the cancel hits a download in progress.
        await("PROGRESS", "com.seltatix.indiafmradios.extra.FROM_URI", url);

        cache.cancelDownload(url);
        // cancelDownload's request to the downloader is the next recorded service start; it goes
        // in with start id 2 and the downloader is then destroyed.
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.withIntent(cancel).startCommand(0, 2).destroy();
        // Lets the held handler finish its response.
        release.countDown();

        await("STATUS_CHANGE", "com.seltatix.indiafmradios.extra.STATUS", "CANCELLED");
        File file = new File(cache.getCachedPath(url));
        // The file may be removed on another thread, so its absence is polled for up to about ten
        // seconds.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(url).downloaded);
    }

    @Test
    public void cachedTrackAskedForAgainLeavesNoDownloadNotification() throws Exception {
        String url = base + "sample.mp3";
        cache.requestDownload(url);
        startDownloader(app);
        await("DOWNLOADED", "com.seltatix.indiafmradios.extra.FROM_URI", url);
        // Asking again for a URL already cached must still succeed and leave the service out of
        // the foreground.
        assertTrue(cache.requestDownload(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cachedFileIsDeletedOffline() throws Exception {
        String url = base + "sample.mp3";
        cache.requestDownload(url);
        startDownloader(app);
        String path = await("DOWNLOADED", "com.seltatix.indiafmradios.extra.FROM_URI", url)
                .getStringExtra("com.seltatix.indiafmradios.extra.TO_PATH");
        // No active network: deleting a cached file must not need a connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(cache.deleteCached(url));
        await("DELETED", "com.seltatix.indiafmradios.extra.FROM_URI", url);
        assertFalse(new File(path).exists());
    }
}
