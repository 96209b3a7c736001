/*
 * Drives Audio100889_PlaylistManager by calling onHandleIntent directly with actions built from
 * PREFIX and extras built from EXTRA. It then reads three results: the local broadcasts caught in
 * broadcasts, the status from readStatus, and the manager's static current playlist. A local
 * HttpServer on port 8800 serves M3U at /files/playlist.m3u so an expansion has a link to fetch,
 * and onServe lets a test act while that request is in flight. The manager and AudioService keep
 * their playlist in statics, so tests set the current playlist themselves and tearDown clears the
 * service's copy.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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

/** The jobs of a station's playlist manager (Audio100889's), driven by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast." and a name, e.g.
     * PREFIX + "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.seltatix.indiafmradios.Audio100889.PlaylistManager.";
    /**
     * Extra keys carry no station name, unlike PREFIX. run() prepends this to each key it is
     * given, and tests prepend it when reading extras back.
     */
    private static final String EXTRA = "com.seltatix.indiafmradios.PlaylistManager.extra.";
    private static final String FILE = "Audio100889_playlist.json";
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,First\nhttp://localhost:8800/stream\n\nstream2\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Audio100889_PlaylistManager manager;
    private HttpServer server;
    /**
     * Runs on the server's handler thread at the start of each request. It is volatile so that
     * thread sees the value the test thread wrote.
     */
    private volatile Runnable onServe;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all be present in a filter for it to match. Adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Collects every broadcast in arrival order. run() returns the last one, and tests index
        // earlier ones by position.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // setupService creates the manager, so tests can call onHandleIntent on it directly
        // without going through the intent queue.
        manager = Robolectric.setupService(Audio100889_PlaylistManager.class);
        // The port is fixed because the URLs in M3U and in playlist() name localhost:8800. create
        // throws if the port is already in use.
        server = HttpServer.create(new InetSocketAddress("localhost", 8800), 0);
        server.createContext("/files/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The hook runs before any byte of the response is sent, so a cancel issued here
                // lands while the expansion is still waiting.
                if (onServe != null) {
                    onServe.run();
                }
                byte[] body = M3U.getBytes("UTF-8");
                // Giving the length up front makes the response use a fixed length rather than
                // chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) releases port 8800 at once, so the next test's create can bind it.
        server.stop(0);
        AudioService.onPlaylistLoaded(null); // the manager's report stays in a static otherwise
        // Idling runs any main-looper posts from that reset before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one intent through the manager and returns the last broadcast it sent. */
    private Intent run(String action, Object... extras) {
        // Extras come in key/value pairs: extras[0] is a key, extras[1] its value, and so on. An
        // odd count throws ArrayIndexOutOfBoundsException on the missing value.
        Intent intent = new Intent(PREFIX + "action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            // The value's runtime type picks the putExtra overload, so a long extra must be passed
            // as 0L and a resource id as an int. Anything that is not a Long, Integer or Boolean
            // is cast to String.
            if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        // The intent is handled on the test thread, so every broadcast it sends is queued before
        // the looper is idled. Idling then hands them to the receiver.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If this intent sent nothing, the result is an earlier broadcast; on an empty list the
        // call throws.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return Audio100889_PlaylistManager.readStatus(app);
    }

    static Playlist playlist(String... types) {
        int n = types.length;
        String[] files = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "asset".equals(types[i]) ? "sample.mp3" : "http://localhost:8800/files/" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        // The titles array is passed twice, once as titles and once as descriptions.
        return new Playlist.PlaylistExpander("Audio100889/playlist_0", Audio100889.class.getName())
                .addTracks(files, titles, titles, types).build();
    }

    private void writeFile(String text) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name, which lets a test overwrite a saved
        // playlist with edited or broken JSON.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void savesAndLoadsAFreshPlaylist() {
        Playlist saved = playlist("stream", "asset", "remote");
        // Repeat mode and current index are set to non-default values, so the load can show it
        // restores them as well as the tracks.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        Audio100889_PlaylistManager.setCurrentPlaylist(saved);
        Intent savedBroadcast = run("SAVE", "FILENAME", FILE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", savedBroadcast.getAction());
        assertEquals(FILE, savedBroadcast.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist first means whatever is found after LOAD came from the
        // file.
        Audio100889_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run("LOAD", "FILENAME", FILE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio100889/playlist_0", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A successful load sets the status to FRESH, replacing the SAVED written above.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audio100889_PlaylistManager.getCurrentPlaylist();
        // matches and hasSameOrder are both required, so the tracks and their order must both
        // survive the round trip.
        assertTrue(playlist.matches(saved) && playlist.hasSameOrder(saved));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // Each type string is checked on its track: "stream" reads back as a live stream, "asset"
        // as an asset and "remote" as downloadable.
        assertTrue(playlist.getItem(0).type.isLiveStream() && playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
    }

    @Test
    public void aStaleMissingOrMalformedFileIsNotLoaded() throws Exception {
        // A valid file is written first through PlaylistLoader, and then only its timestamp is
        // moved back.
        new Playlist.PlaylistLoader(playlist("stream")).save(app, FILE);
        JSONObject json = new JSONObject(new String(
                java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // 25 * 3600 * 1000L is 90,000,000 ms, or 25 hours; the L makes the last multiplication
        // long. With no MAX_AGE_MILLISECS given, a file this old is reported as STALE.
        writeFile(json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L).toString());
        Intent stale = run("LOAD", "FILENAME", FILE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // With MAX_AGE_MILLISECS set to 0, the same 25-hour-old file loads as FRESH. Zero
        // therefore turns the age limit off rather than rejecting every file.
        run("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        assertEquals(PlaylistStatus.FRESH, status());

        app.deleteFile(FILE);
        assertEquals("NOT_FOUND", run("LOAD", "FILENAME", FILE).getStringExtra(EXTRA + "STATUS"));
        // The JSON is truncated, so the file exists but cannot be parsed. This is reported as
        // ERROR_LOADING, apart from the NOT_FOUND of a missing file.
        writeFile("{\"timestamp\": 1, \"items\": [");
        assertEquals("ERROR_LOADING", run("LOAD", "FILENAME", FILE).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsThePlaylistLinkAndSavesTheResult() {
        // The builder has an id but no tracks, so every track present after EXPAND comes from the
        // resource arrays and the served M3U.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = "Audio100889/playlist_0";
        Audio100889_PlaylistManager.setCurrentPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING makes a single intent produce two broadcasts, EXPANDED and then
        // SAVED, which are checked below by their index in broadcasts.
        run("EXPAND", "FILES_RES_ID", R.array.Audio100889_track_files,
                "TITLES_RES_ID", R.array.Audio100889_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio100889_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio100889_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("Audio100889/playlist_0", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = Audio100889_PlaylistManager.getCurrentPlaylist();
        // Indexes 3 and 4 hold the two M3U entries. The first is titled by its #EXTINF line; the
        // second has none and is titled "Playlist link".
        assertEquals(5, expanded.size());
        assertEquals("First", expanded.getItem(3).title);
        assertEquals("http://localhost:8800/files/stream2", expanded.getUri(4));
        assertEquals("Playlist link", expanded.getItem(4).title);
        assertTrue(expanded.getItem(4).type.isLiveStream());
        assertTrue(Playlist.isExpandable(app, R.array.Audio100889_track_types, R.array.Audio100889_track_files));

        // With the server stopped the link cannot be fetched, and the status ends as
        // ERROR_EXPANDING.
        server.stop(0);
        run("EXPAND", "FILES_RES_ID", R.array.Audio100889_track_files,
                "TITLES_RES_ID", R.array.Audio100889_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio100889_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio100889_track_types);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void anExpandHandsTheExpandedListToTheAudioService() {
        // An empty playlist is made current, so everything the service later finds comes from the
        // expansion.
        Audio100889_PlaylistManager.setCurrentPlaylist(playlist());
        run("EXPAND", "FILES_RES_ID", R.array.Audio100889_track_files,
                "TITLES_RES_ID", R.array.Audio100889_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio100889_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio100889_track_types);
        // A play request for an added track of this list reaches a service that holds no list
        String stream2 = "http://localhost:8800/files/stream2";
        // Robolectric's player only prepares a data source that has media info registered for it.
        // Without this, the play at index 4 would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream2), new ShadowMediaPlayer.MediaInfo());
        // The service is built fresh, so it can only find track 4 in the list the manager handed
        // over after expanding.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // Flags 0 and start id 1 are passed as for a first start.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra("com.seltatix.indiafmradios.extra.PLAYLIST_ID", "Audio100889/playlist_0")
                .putExtra("com.seltatix.indiafmradios.extra.TRACK_INDEX", 4), 0, 1);
        assertEquals(stream2, service.getCurrentItem().uri);
        controller.destroy();
    }

    @Test
    public void cancelStopsARunningExpansionAndTheNextLoad() {
        Playlist unexpanded = playlist();
        Audio100889_PlaylistManager.setCurrentPlaylist(unexpanded);
        // The cancel arrives from the server thread while the manager waits on the expansion
        // request. It goes through onStartCommand, not onHandleIntent.
        onServe = new Runnable() {
            @Override
            public void run() {
                manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
            }
        };
        Intent error = run("EXPAND", "FILES_RES_ID", R.array.Audio100889_track_files,
                "TITLES_RES_ID", R.array.Audio100889_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio100889_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio100889_track_types);
        assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion leaves the earlier playlist in place, compared here with equals.
        assertEquals(unexpanded, Audio100889_PlaylistManager.getCurrentPlaylist());
        // No new cancel is sent, yet this LOAD ends as CANCELLED_LOADING. The cancel therefore
        // also reaches the next job the manager handles.
        run("LOAD", "FILENAME", FILE);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
