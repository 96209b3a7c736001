/*
 * Runs the second group of eight launcher stations through Stations.checkEach on an 800dp-tall
 * screen, one after another on a single helper instance.
 */
package com.seltatix.indiafmradios;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Station screens, group B: each opened from the launcher lists its stream, plays it with its controls and shows its info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class StationScreensGroupBTest {
    @Test
    public void eachStationListsPlaysAndShowsTheStandInsStatus() throws Exception {
        // Closing the helper destroys every screen it opened and stops RadioStandIn, even when an
        // assertion fails.
        try (Stations stations = new Stations()) {
            stations.checkEach(Collections.<String>emptyList(),
                    "Audio100903", "Audio100906", "Audio100907", "Audio100910", "Audio100911", "Audio100912",
                    "Audio100913", "Audio100914");
        }
    }
}
