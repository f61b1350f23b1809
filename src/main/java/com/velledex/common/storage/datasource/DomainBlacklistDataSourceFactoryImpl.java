package com.velledex.common.storage.datasource;

import com.velledex.common.store.data.DomainBlacklistSource;

public class DomainBlacklistDataSourceFactoryImpl implements DomainBlacklistDataSourceFactory {

    private final DomainBlacklistSource dataSource;

    public DomainBlacklistDataSourceFactoryImpl(DatabaseFactory databaseFactory) {
        dataSource = new DomainBlacklistSource(databaseFactory);
    }

    @Override
    public DomainBlacklistSource getDataSource() {
        return dataSource;
    }
}
