/*
 * Runs a third group of eight launcher stations through Stations.checkEach on an 800dp-tall
 * screen, sharing one helper and one cache between them.
 */
package com.seltatix.indiafmradios;

import java.util.Collections;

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
            // No station in this group opens stopped, so each must show its live stream Playing at
            // once.
            stations.checkEach(Collections.<String>emptyList(),
                    "Audio100916", "Audio100917", "Audio100918", "Audio100919", "Audio100932", "Audio100933",
                    "Audio100935", "Audio100936");
        }
    }
}
