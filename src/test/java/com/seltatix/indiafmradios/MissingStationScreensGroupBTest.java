package com.seltatix.indiafmradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Missing station screens, group B: each opened from the launcher lists its stream through its own
 * manager, plays it with its controls and shows its info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class MissingStationScreensGroupBTest {
    @Test
    public void eachStationListsPlaysAndShowsTheStandInsStatus() throws Exception {
        try (Stations stations = new Stations()) {
            for (String title : new String[] {"Audio100931", "Audio100940", "Audio144570", "Audio147272",
                    "Audioplayer_1590605930_7758d50a2b", "Audioplayer_1590606531_40dd7994c7",
                    "Audioplayer_1590606907_43ce9f1872", "Audioplayer_1590625364_6939e427be"}) {
                Activity station = stations.open(title);
                if (title.equals("Audio144570")) {
                    // Written from Audio150930, whose own code clears autoPlayOnStart on every
                    // start: it opens stopped and plays from its play control.
                    assertEquals(title, "[Live stream, Radio stand-in]", Stations.rows(station).toString());
                    Stations.click(station, R.id.play);
                }
                assertEquals(title, "[Live stream Playing, Radio stand-in]", Stations.rows(station).toString());
                Stations.click(station, R.id.pause);
                assertTrue(title, stations.service.isPaused());
                Stations.click(station, R.id.play);
                assertTrue(title, stations.service.isPlaying());
                assertTrue(title, Stations.trackInfo(station, 0).contains("Stream is online"));
                // Left paused: some of these screens (those written from 100906's refreshList) never
                // interrupt music playing from another list, but do start over a paused one.
                Stations.click(station, R.id.pause);
            }
        }
    }
}
