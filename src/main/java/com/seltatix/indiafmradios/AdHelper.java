package com.seltatix.indiafmradios;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad SDK is part of this build, so no ad is ever shown. The
 * activities' calls run and leave the ad container as it is.
 */
public class AdHelper {

    /**
     * Would load an ad into the container; the stand-in shows none.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would reset the ad state when an activity restarts; the stand-in has none.
     */
    public static void reset() {
    }
}
