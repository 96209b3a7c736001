/*
 * Opens eight Audio station screens from the launcher in one test, passing their names to
 * Stations.checkEach. The h800dp qualifier gives every screen the same tall window that the other
 * station-screen tests use.
 */
package com.seltatix.indiafmradios;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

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
        // Try-with-resources closes Stations even when the check of one station throws. The
        // remaining names are then not checked.
        try (Stations stations = new Stations()) {
            // The first list is empty here, while the eight station names follow as varargs.
            stations.checkEach(Collections.<String>emptyList(),
                    "Audio100888", "Audio100893", "Audio100902", "Audio100904", "Audio100905", "Audio100908",
                    "Audio100909", "Audio100915");
        }
    }
}
