/*
 * Formats a duration in milliseconds as minutes and two-digit seconds.
 */
package com.calrera.muraioffline;

import java.util.Locale;

public final class TimeFormat {
    private TimeFormat() {
    }

    /** "m:ss", e.g. 75000 → "1:15". */
    public static String format(int millis) {
        // Integer division drops the sub-second part and minutes are not wrapped into hours, so
        // 3725000 gives "62:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
