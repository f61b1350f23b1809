package com.velledex.cache;

import com.velledex.cache.entry.CacheEntry;
import com.velledex.common.data.source.CacheUsageDataSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Guard layer over CacheUsageDataSource. Every method throws IllegalStateException while
 * dataSource is unset, before any data-source call.
 */
public final class CacheUsageService {

    /**
     * Package-private and assigned from outside; no constructor sets it.
     */
    CacheUsageDataSource dataSource;

    public int getUsage(final int priority) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        return this.dataSource.getUsage(priority);
    }

    public void recordUsage(final int priority, final CacheEntry cacheEntry) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        this.dataSource.recordUsage(priority, cacheEntry);
    }


    /**
     * Passes the entries to the data source; an empty list is ignored.
     *
     * @throws SQLException if update fails.
     */
    public void addEntries(final int priority, final List<String> cacheLimit) throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        // A null list throws NullPointerException here.
        if (cacheLimit.isEmpty()) {
            return;
        }
        this.dataSource.addEntries(priority, cacheLimit);
    }

    /**
     * Determines the total cache usage.
     */
    public long getTotalUsage() throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        return this.dataSource.getTotalUsage();
    }

    /**
     * Resets the cache usage without a priority filter.
     */
    public void reset() throws SQLException {
        if (this.dataSource == null) {
            throw new IllegalStateException("CacheUsageDataSource not configured");
        }
        // Null stands for no priority.
        this.dataSource.reset(null);
    }
}
