package com.velledex.common.storage.datasource;

import com.velledex.common.data.source.CacheUsageDataSource;

/** The data source of the cache-usage database. */
public interface CacheUsageDataSourceFactory {

    CacheUsageDataSource getDataSource();
}
