/*
 * Writes every analytics event to the log at info level under the tag Analytics, with category,
 * action and label joined by " / ".
 */
package com.seltatix.indiafmradios;

import android.util.Log;

/**
 * Stand-in for the analytics service: no analytics SDK is part of this build, so each event is
 * only written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
