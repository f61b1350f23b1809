package com.velledex.common.storage.datasource;

import com.velledex.common.data.source.CacheUsageDataSource;

public class CacheUsageDataSourceFactoryImpl implements CacheUsageDataSourceFactory {

    private final CacheUsageDataSource dataSource;

    public CacheUsageDataSourceFactoryImpl(DatabaseFactory databaseFactory) {
        dataSource = new CacheUsageDataSource(databaseFactory);
    }

    @Override
    public CacheUsageDataSource getDataSource() {
        return dataSource;
    }
}
