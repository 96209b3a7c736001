/*
 * Offers static lookups only; the private constructor prevents instances, and the context is
 * accepted but never read.
 */
package com.seltatix.indiafmradios;

import android.content.Context;

/** The player settings the activities read in onStart. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Every track is streamed through AudioService; no setting chooses another player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
