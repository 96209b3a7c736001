/*
 * Repeats a tick on the main looper through one self-reposting Runnable; start and stop both clear
 * any pending post first.
 */
package com.seltatix.indiafmradios;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop. The activities' tick
 * flips the elapsed-time view, so the view blinks with a period of two ticks.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    /**
     * Reposts only after the tick returns, so the gap between ticks is 500 ms plus the tick's own
     * run time.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again restarts the ticks; it never runs two loops at once.
     */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes a full interval after start, not at once.
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
