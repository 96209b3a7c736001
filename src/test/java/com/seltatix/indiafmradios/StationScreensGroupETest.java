/*
 * Checks the last six launcher stations like the other groups, except that Audio150930 is listed
 * as opening stopped, so checkEach expects it idle first and starts it with its play control.
 */
package com.seltatix.indiafmradios;

import java.util.Arrays;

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
        // The helper is closed by try-with-resources, tearing down its screens and RadioStandIn
        // even when an assertion fails.
        try (Stations stations = new Stations()) {
            // Audio150930's own code clears autoPlayOnStart on every start.
            stations.checkEach(Arrays.asList("Audio150930"),
                    "Audio100952", "Audio100954", "Audio100955", "Audio147273", "Audio150929", "Audio150930");
        }
    }
}
