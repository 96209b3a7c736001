/*
 * Runs SetRingtoneService on a remote track served by a local HttpServer and checks the result
 * through the service's local broadcasts. MediaProvider, registered under the "media" authority,
 * answers the inserts and type queries that RingtoneManager makes, so the new sound ends up as a
 * media URI with id 42. Each reply is cut to the text after its last dot and collected in order,
 * so a test compares the whole sequence, e.g. "[RINGTONE_SET]".
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Four bytes are enough to compare the downloaded copy byte for byte.
     */
    private static final byte[] SOUND = {1, 2, 3, 4};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds broadcast actions in arrival order, shortened to their last segment.
     */
    private final List<String> replies = new ArrayList<>();
    private HttpServer server;
    /**
     * Set in setUp from the port the server actually bound.
     */
    private String base;

    /** MediaStore as far as RingtoneManager needs it: inserts get an id, every row is audio. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every insert gets id 42 whatever its values, which is why the default sound URI is
         * expected to end in 42.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 42); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        /**
         * query returns null for every request, so nothing is ever found by a query.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Port 0 lets the system choose a free port, so this server never clashes with a fixed
        // one.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /files/bell.mp3 has a handler. Any other path, such as gone.mp3, gets the server's
        // own 404, which the test expects to end as ERROR.
        server.createContext("/files/bell.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SOUND.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = ex.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/files/";
        IntentFilter filter = new IntentFilter("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.seltatix.indiafmradios.SetRingtoneService.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // .* is greedy, so the pattern removes everything up to the last dot:
                // "...SetRingtoneService.RINGTONE_SET" becomes "RINGTONE_SET".
                replies.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setSound(String url) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_ITEM", new AudioItem(url, "Bell", "", AudioItem.Type.REMOTE));
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.AUDIO_FOLDER", "Audio100889");
        intent.putExtra("com.seltatix.indiafmradios.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent runs onHandleIntent on this thread, so the download and the ringtone change
        // are finished when it returns. Idling then delivers the local broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteTrackBecomesTheNotificationSound() throws Exception {
        setSound(base + "bell.mp3");
        assertEquals("[RINGTONE_SET]", replies.toString());
        // The copy is expected in the public Notifications directory, named after the URL's last
        // segment, to match TYPE_NOTIFICATION.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "bell.mp3");
        assertArrayEquals(SOUND, Files.readAllBytes(copy.toPath()));
        // The default notification sound now points at the row that MediaProvider.insert returned.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("42", sound.getLastPathSegment());
        assertEquals("media", sound.getAuthority());
    }

    @Test
    public void missingTrackIsAnError() {
        setSound(base + "gone.mp3");
        assertEquals("[ERROR]", replies.toString());
    }
}
