package com.mivorio.dev706653.app1030015;

import java.util.Locale;

/**
 * Formats a playback position for the time view.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" under an hour, "h:mm:ss" from an hour on: 0 gives "0:00", 65,000 gives "1:05" and
     * 3,725,000 gives "1:02:05".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
