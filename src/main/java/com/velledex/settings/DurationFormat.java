package com.velledex.settings;

import java.util.Locale;

/**
 * Formats a duration in milliseconds as hours:minutes:seconds.millis, e.g. 3723456 as
 * "1:02:03.456".
 */
public final class DurationFormat {
    private DurationFormat() {
    }

    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d.%03d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60, millis % 1000);
    }
}
