/*
 * Integer division drops the leftover milliseconds, and minutes are not carried into hours, so
 * 3725999 gives "62:05".
 */
package com.ixlerel.dev529291.app899475;

/**
 * Formats a playback time in milliseconds as minutes and seconds, "m:ss" (65000 gives "1:05").
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
