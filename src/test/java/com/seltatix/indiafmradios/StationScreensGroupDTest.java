/*
 * Runs a fourth group of eight launcher stations through Stations.checkEach on an 800dp-tall
 * screen, in the listed order.
 */
package com.seltatix.indiafmradios;

import java.util.Collections;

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
        // try-with-resources closes the helper, so screens and RadioStandIn never outlive the
        // test, pass or fail.
        try (Stations stations = new Stations()) {
            stations.checkEach(Collections.<String>emptyList(),
                    "Audio100939", "Audio100942", "Audio100943", "Audio100944", "Audio100945", "Audio100948",
                    "Audio100949", "Audio100950");
        }
    }
}
