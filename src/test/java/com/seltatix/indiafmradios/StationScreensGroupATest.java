package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Station screens, group A: each opened from the launcher lists its stream, plays it with its controls and shows its info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StationScreensGroupATest {
    @Test
    public void eachStationListsPlaysAndShowsTheStandInsStatus() throws Exception {
        try (Stations stations = new Stations()) {
            for (String title : new String[] {"Audio100890", "Audio100892", "Audio100894", "Audio100895", "Audio100896", "Audio100897", "Audio100899", "Audio100901"}) {
                Activity station = stations.open(title);
                assertEquals(title, "[Live stream Playing, Radio stand-in]", Stations.rows(station).toString());
                Stations.click(station, R.id.pause);
                assertTrue(title, stations.service.isPaused());
                Stations.click(station, R.id.play);
                assertTrue(title, stations.service.isPlaying());
                assertTrue(title, Stations.trackInfo(station, 0).contains("Stream is online"));
                // A station starts on open only while no other plays (its own code never interrupts playback).
                Stations.click(station, R.id.pause);
            }
        }
    }
}
