/*
 * Formats player times. Milliseconds truncate to whole seconds, so 3,725,000 ms gives 1 h 2 min 5
 * s, "1:02:05", and 65,999 ms gives "1:05".
 */
package com.dralerio.tembangkenanganoffline;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
