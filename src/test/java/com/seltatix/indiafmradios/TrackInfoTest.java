package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import radio.RadioStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    TrackInfo info;
    String failedUri;
    int code;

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
}
