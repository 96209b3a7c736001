/*
 * Splits whole seconds into hours, minutes and seconds by integer division, dropping fractions of
 * a second.
 */
package com.seltatix.indiafmradios;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds (the seek bar's units) as "m:ss", or "h:mm:ss"
 * from one hour on.
 */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // 3725000 ms: 3725 s, 1 h, 62 % 60 = 2 min, giving 1:02:05; 65000 ms gives 1:05.
        int minutes = (seconds / 60) % 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
