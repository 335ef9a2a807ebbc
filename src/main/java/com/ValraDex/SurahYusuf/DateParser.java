/*
 * Parses feed dates by trying each pattern in turn; the first that fits wins.
 */
package com.ValraDex.SurahYusuf;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates podcast feeds give: RFC 822 (with or without the weekday, with or without
 * seconds) or a plain ISO date.
 */
final class DateParser {
    private static final String[] FORMATS = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z", "yyyy-MM-dd"};

    private DateParser() {
    }

    /** Returns null for null or unreadable text. */
    static Date parseDate(String text) {
        // Null text fails the loop condition at once and falls through to null. Example: "Mon, 5
        // Jan 2015 10:00 +0000" fails the first pattern at the missing seconds and the second at
        // the weekday, then parses with the third.
        for (int i = 0; text != null && i < FORMATS.length; i++) {
            try {
                return new SimpleDateFormat(FORMATS[i], Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
