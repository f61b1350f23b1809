package com.velledex.cache;

import java.sql.SQLException;

/**
 * Keeps the bytes used of each server's quota in memory and writes them to the database on a
 * flush (DataUsageAggregator flushes on each aggregation).
 */
public interface ServerQuotaManager {

    void flushToDatabase() throws SQLException;
}
