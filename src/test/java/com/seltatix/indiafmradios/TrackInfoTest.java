/*
 * Robolectric tests that pick the track info context item of Audio100889 rows (and one Audio100939
 * row) and read back the dialog that appears, against a local RadioStandIn server on port 8800.
 * Each test starts with AsyncTask work running inline, the server up, the stream registered as
 * playable media and the activity set up between Services.connect and Services.run. Teardown
 * undoes all of this, so no receiver, playlist or data-source setting carries into the next test.
 * The info helper closes any earlier dialog, selects the item, then idles the main looper and
 * joins the dialog's visible text fields.
 */
package com.seltatix.indiafmradios;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import radio.RadioStandIn;

/** The track info item of Audio100889's rows: its stream, asset, and remote file (rows 0, 1, 2); and Audio100939's remote file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The port here must match the one passed to RadioStandIn.start.
     */
    static final String STREAM = "http://localhost:8800/stream";
    RadioStandIn radio;
    ActivityController<Audio100889> controller;
    Audio100889 station;

    @Before
    public void openStation() throws Exception {
        // Running AsyncTask work inline on the calling thread means a lookup's result is already
        // posted to the main looper when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        radio = RadioStandIn.start(8800);
        // Registering media info for STREAM gives ShadowMediaPlayer a known data source for the
        // station's stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo());
        Services.connect();
        controller = Robolectric.buildActivity(Audio100889.class).setup();
        station = controller.get();
        Services.run();
    }

    @After
    public void stopRadio() {
        radio.close();
        // The station's receivers stay with the shared LocalBroadcastManager until it goes.
        controller.pause().stop().destroy();
        // Nor do the playlists the manager and the service keep for the station outlive this test.
        Audio100889_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Also clears the file-descriptor transform set in assetShowsItsTags.
        DataSource.reset();
        ShadowPausedAsyncTask.reset();
    }

    /** Picks the row's track info item; the dialog's title, artist, album, year and status, or null when none shows. */
    String info(int row) {
        return info(station, row);
    }

    String info(Activity screen, int row) {
        // The row becomes the menu item id, and group 6 selects the track info action for that
        // row.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        // Clearing first means any dialog found afterwards came from this selection.
        closeDialog();
        screen.onContextItemSelected(item);
        return shown();
    }

    /** Robolectric prepares a managed dialog only when it creates it, so each check starts without one. */
    void closeDialog() {
        // Dropping managed dialog 2 makes the activity create and prepare it again, and resetting
        // ShadowDialog makes getLatestDialog return null until a new dialog shows.
        station.removeDialog(2);
        ShadowDialog.reset();
    }

    String shown() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog without title_text, such as a pending-request dialog, counts as no info.
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null)
            return null;
        String text = "";
        // Each of the five fields adds its text, or nothing when it is not visible, then "|". A
        // stream with only its name gives "Live stream|||||".
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text})
            text += (dialog.findViewById(id).getVisibility() == View.VISIBLE ? ((TextView) dialog.findViewById(id)).getText() : "") + "|";
        return text;
    }

    /**
     * The retriever returns these four tags only when it is set to this same data source.
     */
    static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Sample Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
    }

    @Test
    public void liveStreamShowsTheStatusTheStandInComputed() throws Exception {
        // Holding the connection open with one byte read keeps one listener counted, so the status
        // reads "Listeners: 1 (1 unique)".
        try (InputStream listener = new URL(STREAM).openStream()) {
            listener.read();
            assertEquals("Live stream\n\nSample Tone||||Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Max listeners: 32\nBitrate: 32 kbps|", info(0));
        }
    }

    @Test
    public void assetShowsItsTags() {
        // The activity opens its own descriptor of the asset: every descriptor stands for it here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addTags(DataSource.toDataSource(null, 0, 0));
        assertEquals("Sample file|Stand-in Artist|Stand-in Album|2020||", info(1));
    }

    @Test
    public void remoteFileShowsItsTags() {
        addTags(DataSource.toDataSource("http://localhost:8800/files/sample.mp3"));
        assertEquals("Remote file|Stand-in Artist|Stand-in Album|2020||", info(2));
    }

    @Test
    public void audio100939ShowsARemoteFilesTagsWithItsOwnListener() throws Exception {
        addTags(DataSource.toDataSource("http://localhost:8800/files/sample.mp3"));
        ActivityController<Audio100939> other = Robolectric.buildActivity(Audio100939.class).setup();
        Services.run();
        try {
            assertEquals("Remote file|Stand-in Artist|Stand-in Album|2020||", info(other.get(), 1));
        } finally {
            // The finally block destroys the second activity and clears its playlist even when the
            // assertion fails.
            other.pause().stop().destroy();
            Audio100939_PlaylistManager.setCurrentPlaylist(null);
        }
    }

    @Test
    public void stoppedStandInGivesTheFailureToast() {
        // With the server closed the lookup fails, so no dialog shows and a toast reports the
        // failure.
        radio.close();
        assertNull(info(0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedStatusLinesGiveNoInfo() {
        // Six fields give null, as does a non-numeric first field. Anything after the sixth comma
        // is kept as the song title, commas included.
        assertNull(TrackInfo.parse("<html><body>1,1,1,32,1,32</body></html>"));
        assertNull(TrackInfo.parse("<html><body>one,1,1,32,1,32,Song</body></html>"));
        assertEquals("Song, live", TrackInfo.parse("<html><body>1,1,1,32,1,32,Song, live</body></html>").getSongTitle());
        final String[] failure = new String[1];
        new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
            public void onResult(TrackInfo info) { }
            public void onError(String uri, int code) { failure[0] = uri + " " + code; }
        }).execute("rtsp://localhost:8800/stream");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rtsp://localhost:8800/stream -3", failure[0]);
    }

    @Test
    public void streamIsNotAskedAgainAfterCodesMinusOneAndMinusThree() {
        StreamResultListener listener = new StreamResultListener(station, null);
        // After code -2 the stream is still asked, and the reply shows 0 listeners because nobody
        // is connected.
        listener.onError(STREAM, -2);
        assertEquals("Live stream\n\nSample Tone||||Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Max listeners: 32\nBitrate: 32 kbps|", info(0));
        for (int code : new int[]{-1, -3}) {
            // Clearing lastBadHtml each round shows that, after codes -1 and -3, the lookup is not
            // skipped because of that field alone. Only the name is shown.
            station.lastBadHtml = null;
            listener.onError(STREAM, code);
            assertEquals("Live stream|||||", info(0));
        }
    }

    @Test
    public void onlyTheEmptyInfoObjectCountsAsNoInfo() {
        AudioItem item = new AudioItem(STREAM, "Live stream", "", AudioItem.Type.STREAM);
        closeDialog();
        // A default TrackInfo is still shown as a status, offline with zeros.
        Audio100889.onTrackInfoResult(station, item, new TrackInfo());
        assertEquals("Live stream||||Stream is offline\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 0\nBitrate: 0 kbps|", shown());
        closeDialog();
        // TrackInfo.empty() alone gives the name-only dialog.
        Audio100889.onTrackInfoResult(station, item, TrackInfo.empty());
        assertEquals("Live stream|||||", shown());
    }

    @Test
    public void ftpStreamAddressIsMarkedNotToAskAgain() {
        String ftp = "ftp://localhost:8800/stream";
        new StreamInfoTask2(new StreamResultListener(station, new AudioItem(ftp, "Live stream", "", AudioItem.Type.STREAM))).execute(ftp);
        shadowOf(Looper.getMainLooper()).idle();
        // The failed ftp lookup records its address in lastBadHtml.
        assertEquals(ftp, station.lastBadHtml);
    }
}
