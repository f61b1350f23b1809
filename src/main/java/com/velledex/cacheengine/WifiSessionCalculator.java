package com.velledex.cacheengine;

import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.settings.CounterSet;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * Counts the stored Wi-Fi sessions for the home screen: protected, unprotected, and the boosted
 * ones among each. days limits the count to the sessions of the last days; null counts them all.
 */
public final class WifiSessionCalculator {

    private WifiSessionCalculator() {
    }

    public static CounterSet calculate(DataUsageDataSourceFactory dataUsageDataSourceFactory, Integer days, Logger logger) {
        CounterSet counters = new CounterSet(0L, 0L, 0L, 0L);
        long since = days == null ? 0 : CookieDomainUtil.relativeTime(null, null, null, -days, 0, 0, 0, 0);
        try {
            for (WifiSessionRow session : dataUsageDataSourceFactory.getWifiSessionSource().getSessionsSince(since)) {
                if (session.protectedSession) {
                    counters.addToFirstCounter(1L);
                    counters.addToThirdCounter(session.boosted ? 1L : 0L);
                } else {
                    counters.addToSecondCounter(1L);
                    counters.addToFourthCounter(session.boosted ? 1L : 0L);
                }
            }
        } catch (SQLException e) {
            logger.warn("Error counting Wi-Fi sessions", e);
        }
        return counters;
    }
}
