package com.velledex.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class CookieDomainUtilTest {

    @Test
    public void expirationsCountMonthsWeeksAndDaysFromTheDate() {
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.JANUARY, 31, 10, 0, 0);
        Date date = start.getTime();
        Calendar end = Calendar.getInstance();

        end.setTimeInMillis(CookieDomainUtil.calculateExpiration(date, 12, null, null, null, null, null, null));
        assertEquals(2027, end.get(Calendar.YEAR));
        end.setTimeInMillis(CookieDomainUtil.calculateExpiration(date, 1, null, null, null, null, null, null));
        assertEquals(Calendar.FEBRUARY, end.get(Calendar.MONTH));
        end.setTimeInMillis(CookieDomainUtil.calculateExpiration(date, null, null, 1, null, null, null, null));
        assertEquals(1, end.get(Calendar.DAY_OF_MONTH));
        assertEquals(7 * 24 * 3600 * 1000L,
                CookieDomainUtil.calculateExpiration(date, null, 1, null, null, null, null, null) - date.getTime());
    }

    @Test
    public void aDayStartsAtMidnightAndACookieDomainIsTheLastTwoLabels() {
        long time = CookieDomainUtil.now();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(CookieDomainUtil.startOfDay(time));
        assertEquals(0, day.get(Calendar.HOUR_OF_DAY) + day.get(Calendar.MINUTE) + day.get(Calendar.MILLISECOND));
        assertEquals(CookieDomainUtil.startOfDay(time), CookieDomainUtil.startOfDay(day.getTimeInMillis()));
        assertEquals("example.com", CookieDomainUtil.getCookieDomain("WWW.Example.com:8080"));
        assertEquals("10.0.0.1", CookieDomainUtil.getCookieDomain("10.0.0.1:80"));
    }
}
