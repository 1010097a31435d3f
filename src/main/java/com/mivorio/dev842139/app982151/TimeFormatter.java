/*
 * Turns a millisecond count into a clock string, switching to an hours field once a whole hour is
 * reached.
 */
package com.mivorio.dev842139.app982151;

import java.util.Locale;

/**
 * Formats playback times for the elapsed and total time labels: "m:ss", or "h:mm:ss" from one hour.
 */
public class TimeFormatter {

    /** An unknown (negative) time shows as "0:00". */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Fractions are cut, not rounded: 3,725,999 ms is 3725 s, so hours 1, minutes 62 % 60 = 2
        // and seconds 5, printed "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
