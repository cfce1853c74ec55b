/*
 * Turns milliseconds into a clock string, formatted with Locale.US.
 */
package com.mivorio.dev127586.app859697;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from one hour on; a negative position (none) shows as "0:00". */
    static String format(int ms) {
        // Example: 3725000 ms gives 3725 s, so 1 hour, 2 minutes and 5 seconds, shown as
        // "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
