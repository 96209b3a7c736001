/*
 * Checks eight launcher stations in one Robolectric run on an 800dp-tall screen, each through
 * Stations.checkEach, which opens, plays, pauses and inspects them in the order listed.
 */
package com.seltatix.indiafmradios;

import java.util.Collections;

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
            // An empty list: every station here must already be playing when it opens.
            stations.checkEach(Collections.<String>emptyList(),
                    "Audio100890", "Audio100892", "Audio100894", "Audio100895", "Audio100896", "Audio100897",
                    "Audio100899", "Audio100901");
        }
    }
}
