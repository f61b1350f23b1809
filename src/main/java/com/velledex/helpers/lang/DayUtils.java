package com.velledex.helpers.lang;

import java.util.Calendar;

/**
 * Calendar-day helpers in the device's time zone.
 */
public final class DayUtils {
    private DayUtils() {
    }

    /** Epoch milliseconds of local midnight starting the day that holds the given time. */
    public static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
