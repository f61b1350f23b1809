package com.velledex.common.data.source;

import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.common.storage.source.UserStatisticDataSource;
import com.velledex.common.store.datasource.WifiSessionsDataSource;

/** The data sources of the data-usage database; each getter returns the same source every time. */
public interface DataUsageDataSourceFactory {

    UserStatisticDataSource getUserStatisticDataSource();

    UserStatisticDataSource getMonthlyStatisticDataSource();

    DomainStatisticDataSource getDomainStatisticDataSource();

    TrackedResourceDataSource getTrackedResourceDataSource();

    ResponseHashDataSource getResponseHashDataSource();

    ConnectionUsageStore getConnectionUsageStore();

    WifiSessionsDataSource getWifiSessionSource();

    NetworkAccessPointDataSource getNetworkAccessPointDataSource();

    ServerQuotaDataSource getServerQuotaDataSource();

    ProductDataSource getProductDataSource();

    LicenseDataSource getLicenseDataSource();

    SsidDataSource getSsidDataSource();

    /** Where the proxy records usage samples until the aggregator turns them into rows. */
    DataUsageIntermediateStorage getDataUsageDataSource();
}
