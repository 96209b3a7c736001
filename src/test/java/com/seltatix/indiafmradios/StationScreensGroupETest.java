package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Station screens, group E: each opened from the launcher lists its stream, plays it with its controls and shows its info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StationScreensGroupETest {
    @Test
    public void eachStationListsPlaysAndShowsTheStandInsStatus() throws Exception {
        try (Stations stations = new Stations()) {
            for (String title : new String[] {"Audio100952", "Audio100954", "Audio100955", "Audio147273", "Audio150929", "Audio150930"}) {
                Activity station = stations.open(title);
                if (title.equals("Audio150930")) {
                    // Its own code clears autoPlayOnStart on every start, so it opens stopped and
                    // plays from its play control.
                    assertEquals(title, "[Live stream, Radio stand-in]", Stations.rows(station).toString());
                    Stations.click(station, R.id.play);
                }
                assertEquals(title, "[Live stream Playing, Radio stand-in]", Stations.rows(station).toString());
                Stations.click(station, R.id.pause);
                assertTrue(title, stations.service.isPaused());
                Stations.click(station, R.id.play);
                assertTrue(title, stations.service.isPlaying());
                assertTrue(title, Stations.trackInfo(station, 0).contains("Stream is online"));
                // Left paused: a station whose list arrives after the service connects starts it
                // only when the service is stopped or paused on another list, never over playback.
                Stations.click(station, R.id.pause);
            }
        }
    }
}
