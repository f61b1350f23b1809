package com.velledex.common.storage.datasource;

import com.velledex.common.store.data.SiteStatisticsSource;

/** The data source of the blacklist database. */
public interface DomainBlacklistDataSourceFactory {

    SiteStatisticsSource getDataSource();
}
