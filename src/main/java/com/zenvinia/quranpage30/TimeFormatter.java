/*
 * Formats playback times for display.
 */
package com.zenvinia.quranpage30;

import java.util.Locale;

public class TimeFormatter {
    /** Milliseconds as "m:ss". */
    public static String format(int ms) {
        // Truncates to whole seconds and does not roll into hours: 125500 gives "2:05", 3600000
        // gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
