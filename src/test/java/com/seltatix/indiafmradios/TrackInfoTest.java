package com.seltatix.indiafmradios;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import radio.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    TrackInfo info;
    TrackMetadata tags;
    String failedUri;
    int code;
    final TrackInfoListener tagListener = new TrackInfoListener() {
        public void onTrackInfo(TrackMetadata metadata) { tags = metadata; }
    };

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    void fetch(String uri) {
        new StreamInfoTask2(new StreamInfoTask2.ResultListener() {
            public void onResult(TrackInfo result) { info = result; }
            public void onError(String uri, int error) { failedUri = uri; code = error; }
        }).execute(uri);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Sample Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");
    }

    String tagText() {
        return tags.title + "/" + tags.artist + "/" + tags.album + "/" + tags.year;
    }

    @Test
    public void liveStreamStatusComesFromTheStandIn() throws Exception {
        try (RadioStandIn radio = RadioStandIn.start(8800);
             InputStream listener = new URL("http://localhost:8800/stream").openStream()) {
            listener.read();
            fetch("http://localhost:8800/stream");
        }
        assertEquals("1 1 1 32 1 32 Sample Tone", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " " + info.getSongTitle());
        fetch("http://localhost:8800/stream");
        assertNull(info);
        assertEquals(-2, code);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        // The activity opens its own descriptor: the asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("sample.mp3");
        addTags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        new AssetInfoTask(tagListener).execute(file);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sample Tone/Stand-in Artist/Stand-in Album/2020", tagText());
    }

    @Test
    public void remoteFileTagsAreRead() {
        addTags(DataSource.toDataSource("http://localhost:8800/files/sample.mp3"));
        new StreamInfoTask(tagListener).execute("http://localhost:8800/files/sample.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sample Tone/Stand-in Artist/Stand-in Album/2020", tagText());
    }

    @Test
    public void malformedStatusLinesGiveNoInfo() {
        assertNull(TrackInfo.parse("<html><body>1,1,1,32,1,32</body></html>"));
        assertNull(TrackInfo.parse("<html><body>one,1,1,32,1,32,Song</body></html>"));
        assertEquals("Song, live", TrackInfo.parse("<html><body>1,1,1,32,1,32,Song, live</body></html>").getSongTitle());
        fetch("rtsp://localhost:8800/stream");
        assertEquals("rtsp://localhost:8800/stream -3", failedUri + " " + code);
    }
}
