/*
 * Tries a fixed list of date patterns in order and returns the first one that parses the whole
 * trimmed text, or null when none does.
 */
package com.mivorio.dev232445.app294309;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates of episodes: RFC 822 as in podcast feeds ("Tue, 05 Mar 2013
 * 14:30:00 +0000", also without the weekday or seconds), ISO 8601 ("2013-03-05T14:30:00Z",
 * "2013-03-05") or a year alone ("2013").
 */
final class DateParser {

    /**
     * Z takes numeric offsets such as +0000, z takes zone names, and XXX takes ISO offsets
     * including a plain Z; the first pattern that consumes the whole string wins.
     */
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy" };

    private DateParser() {
    }

    /**
     * The date, or null when the text is in none of the formats.
     */
    static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        for (String format : FORMATS) {
            // A new formatter is made for each pattern on each call, so no SimpleDateFormat state
            // is shared. Locale.US keeps day and month names in English whatever the device
            // locale.
            final SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict mode rejects out-of-range fields, such as 32 Mar, instead of rolling them
            // into the next month.
            parser.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = parser.parse(trimmed, position);
            // The index check rejects partial matches. For "2013-03-05", the "yyyy" pattern would
            // stop after four characters, so only the full "yyyy-MM-dd" match is accepted.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
