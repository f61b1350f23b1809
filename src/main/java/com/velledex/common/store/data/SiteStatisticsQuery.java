package com.velledex.common.store.data;

import java.sql.SQLException;

/** Counts of the blocked sites. */
public class SiteStatisticsQuery {

    private final SiteStatisticsSource source;

    SiteStatisticsQuery(SiteStatisticsSource source) {
        this.source = source;
    }

    public void open() throws SQLException {
        source.open();
    }

    /** The number of distinct sites blocked from from to to. */
    public long countMatching(long from, long to) throws SQLException {
        return source.countSites(from, to);
    }
}
