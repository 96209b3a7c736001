/*
 * Opens eight more station screens from the launcher in one test, through Stations.checkEach. Each
 * is checked as in group A, with the same h800dp window.
 */
package com.seltatix.indiafmradios;

import java.util.Arrays;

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
        // Stations is closed by try-with-resources whether or not a check throws.
        try (Stations stations = new Stations()) {
            // Audio144570, written from Audio150930, clears autoPlayOnStart on every start as its source does.
            stations.checkEach(Arrays.asList("Audio144570"),
                    "Audio100931", "Audio100940", "Audio144570", "Audio147272", "Audioplayer_1590605930_7758d50a2b",
                    "Audioplayer_1590606531_40dd7994c7", "Audioplayer_1590606907_43ce9f1872",
                    "Audioplayer_1590625364_6939e427be");
        }
    }
}
