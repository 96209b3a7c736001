package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Station screens, group C: each opened from the launcher lists its stream, plays it with its controls and shows its info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StationScreensGroupCTest {
    @Test
    public void eachStationListsPlaysAndShowsTheStandInsStatus() throws Exception {
        try (Stations stations = new Stations()) {
            for (String title : new String[] {"Audio100916", "Audio100917", "Audio100918", "Audio100919", "Audio100932", "Audio100933", "Audio100935", "Audio100936"}) {
                Activity station = stations.open(title);
                assertEquals(title, "[Live stream Playing, Radio stand-in]", Stations.rows(station).toString());
                Stations.click(station, R.id.pause);
                assertTrue(title, stations.service.isPaused());
                Stations.click(station, R.id.play);
                assertTrue(title, stations.service.isPlaying());
                assertTrue(title, Stations.trackInfo(station, 0).contains("Stream is online"));
                // All stations name the same stand-in stream, and AudioService goes on with an item
                // it is already playing without restating it on the next station's list, so each
                // station pauses before the next one opens (a paused item is restarted as Playing).
                Stations.click(station, R.id.pause);
            }
        }
    }
}
