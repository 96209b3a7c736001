package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Missing station screens, group A: each opened from the launcher lists the playlist its own manager
 * expanded, plays it with its controls and shows the stand-in's status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MissingStationScreensGroupATest {
    @Test
    public void eachStationListsPlaysAndShowsTheStandInsStatus() throws Exception {
        try (Stations stations = new Stations()) {
            for (String title : new String[] {"Audio100888", "Audio100893", "Audio100902", "Audio100904",
                    "Audio100905", "Audio100908", "Audio100909", "Audio100915"}) {
                Activity station = stations.open(title);
                assertEquals(title, "[Live stream Playing, Radio stand-in]", Stations.rows(station).toString());
                assertTrue(title, stations.service.getPlaylist().id.startsWith(title + "/playlist_"));
                Stations.click(station, R.id.pause);
                assertTrue(title, stations.service.isPaused());
                Stations.click(station, R.id.play);
                assertTrue(title, stations.service.isPlaying());
                assertTrue(title, Stations.trackInfo(station, 0).contains("Stream is online"));
                // A screen starts its stream on open only when the service is stopped or paused on
                // another list.
                Stations.click(station, R.id.pause);
            }
        }
    }
}
