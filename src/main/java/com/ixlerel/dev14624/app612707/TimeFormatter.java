/*
 * Static helpers that turn milliseconds or seconds into clock text, fill format strings with file
 * sizes shortened for the user's locale, and scale byte counts down to int progress units.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts of playing times ("m:ss", "h:mm:ss") and download sizes.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. A negative time is 0:00.
     */
    static String formatMillis(int millis) {
        // Integer division drops the fraction of a second, e.g. 61999 ms gives 61 s and "1:01".
        return formatSeconds(millis / 1000);
    }

    static String formatSeconds(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // e.g. 3725 s gives 1 h, 2 min and 5 s, so "1:02:05"; 59 s gives "0:59".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device's language is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * The format filled with the two sizes, e.g. "Downloading 1.2 MB of 3.4 MB".
     */
    static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A byte count in KiB, so that a progress bar's int range holds any file size.
     */
    static int toProgressUnits(long bytes) {
        // Negative counts become 0; e.g. 3 GiB (3221225472 bytes) becomes 3145728, and only counts
        // above about 2 TiB reach the Integer.MAX_VALUE cap.
        return (int) Math.min(Math.max(bytes, 0) / 1024, Integer.MAX_VALUE);
    }
}
