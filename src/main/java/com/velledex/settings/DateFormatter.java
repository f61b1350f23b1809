/*
 * Formats epoch milliseconds as text with a SimpleDateFormat pattern, falling back to a built-in
 * pattern when the given one is empty.
 */
package com.velledex.settings;

import java.sql.Date;
import java.text.SimpleDateFormat;

public final class DateFormatter {

    private static final String[] SEPARATORS = {":", ":", ""};
    private static final String[] UNIT_LABELS = {"h", "m", "s"};

    private DateFormatter() {
    }

    public static String formatDate(long ms, String formatText) {
        // An empty pattern selects month-day-year with the 1–24 hour (kk) and milliseconds. A null
        // pattern throws NullPointerException here.
        if (formatText.length() == 0) {
            formatText = "MM-dd-yyyy kk:mm:ss,SSS";
        }
        // A fresh formatter each call, so it uses the JVM's default time zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(formatText);
        Date resultDate = new Date(ms);
        return sdf.format(resultDate);
    }
}
