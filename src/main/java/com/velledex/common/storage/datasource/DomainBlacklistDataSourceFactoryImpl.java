package com.velledex.common.storage.datasource;

import com.velledex.common.store.data.SiteStatisticsSource;

public class DomainBlacklistDataSourceFactoryImpl implements DomainBlacklistDataSourceFactory {

    private final SiteStatisticsSource dataSource;

    public DomainBlacklistDataSourceFactoryImpl(DatabaseFactory databaseFactory) {
        dataSource = new SiteStatisticsSource(databaseFactory);
    }

    @Override
    public SiteStatisticsSource getDataSource() {
        return dataSource;
    }
}
