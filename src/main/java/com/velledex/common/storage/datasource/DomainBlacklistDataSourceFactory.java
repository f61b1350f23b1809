package com.velledex.common.storage.datasource;

import com.velledex.common.store.data.DomainBlacklistSource;

/** The data source of the blacklist database. */
public interface DomainBlacklistDataSourceFactory {

    DomainBlacklistSource getDataSource();
}
