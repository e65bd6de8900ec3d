/*
 * Tries each date pattern in turn and returns the first strict match, or null when none fits.
 */
package com.ixlerel.dev14624.app612707;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of RSS feeds (pubDate): RFC 822 ("Wed, 02 Oct 2002 13:00:00 GMT"), with or
 * without the day name or the seconds.
 */
final class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm zzz",
    };

    private DateParser() {
    }

    /**
     * The date, or null when the text has none of the known forms.
     */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            // A new parser for each attempt, since SimpleDateFormat keeps state between calls and
            // can't be shared across threads; Locale.US reads English day and month names on any
            // device.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict parsing rejects out-of-range fields such as "32 Oct" instead of rolling them
            // over.
            parser.setLenient(false);
            try {
                return parser.parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
