package com.velledex.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers in the device's time zone, and the domain a cookie is set for. A null amount in
 * the relative-time methods adds nothing.
 */
public final class CookieDomainUtil {

    private CookieDomainUtil() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Midnight at the start of the day holding time. */
    public static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Now plus the given amounts (negative ones go back). */
    public static long relativeTime(Integer years, Integer months, Integer weeks, Integer days,
                                    Integer hours, Integer minutes, Integer seconds, Integer millis) {
        Calendar calendar = Calendar.getInstance();
        add(calendar, Calendar.YEAR, years);
        return add(calendar, months, weeks, days, hours, minutes, seconds, millis);
    }

    /** date plus the given amounts: an expiration counted from date. */
    public static long calculateExpiration(Date date, Integer months, Integer weeks, Integer days,
                                           Integer hours, Integer minutes, Integer seconds, Integer millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return add(calendar, months, weeks, days, hours, minutes, seconds, millis);
    }

    /**
     * The registrable part of a host: the last two labels, without a port. An IP address, or a
     * host of one or two labels, is returned without its port.
     */
    public static String getCookieDomain(String host) {
        String name = host.toLowerCase(Locale.US);
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(0, colon);
        }
        if (name.matches("[0-9.]+")) {
            return name;
        }
        int last = name.lastIndexOf('.');
        int previous = last > 0 ? name.lastIndexOf('.', last - 1) : -1;
        return previous < 0 ? name : name.substring(previous + 1);
    }

    private static long add(Calendar calendar, Integer months, Integer weeks, Integer days,
                            Integer hours, Integer minutes, Integer seconds, Integer millis) {
        add(calendar, Calendar.MONTH, months);
        add(calendar, Calendar.WEEK_OF_YEAR, weeks);
        add(calendar, Calendar.DAY_OF_MONTH, days);
        add(calendar, Calendar.HOUR_OF_DAY, hours);
        add(calendar, Calendar.MINUTE, minutes);
        add(calendar, Calendar.SECOND, seconds);
        add(calendar, Calendar.MILLISECOND, millis);
        return calendar.getTimeInMillis();
    }

    private static void add(Calendar calendar, int field, Integer amount) {
        if (amount != null) {
            calendar.add(field, amount);
        }
    }
}
