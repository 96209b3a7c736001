package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Station screens, group D: each opened from the launcher lists its stream, plays it with its controls and shows its info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StationScreensGroupDTest {
    @Test
    public void eachStationListsPlaysAndShowsTheStandInsStatus() throws Exception {
        try (Stations stations = new Stations()) {
            for (String title : new String[] {"Audio100939", "Audio100942", "Audio100943", "Audio100944", "Audio100945", "Audio100948", "Audio100949", "Audio100950"}) {
                Activity station = stations.open(title);
                assertEquals(title, "[Live stream Playing, Radio stand-in]", Stations.rows(station).toString());
                Stations.click(station, R.id.pause);
                assertTrue(title, stations.service.isPaused());
                Stations.click(station, R.id.play);
                assertTrue(title, stations.service.isPlaying());
                assertTrue(title, Stations.trackInfo(station, 0).contains("Stream is online"));
                // A screen starts its list on open only while the service is stopped or paused on another list.
                Stations.click(station, R.id.pause);
            }
        }
    }
}
