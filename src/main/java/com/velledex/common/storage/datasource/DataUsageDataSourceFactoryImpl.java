package com.velledex.common.storage.datasource;

import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.common.data.source.ConnectionUsageStore;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.NetworkAccessPointDataSource;
import com.velledex.common.data.source.ResponseHashDataSource;
import com.velledex.common.data.source.ServerQuotaDataSource;
import com.velledex.common.data.source.SsidDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSettingsSource;
import com.velledex.common.storage.source.UserStatisticDataSource;
import com.velledex.common.store.datasource.WifiSessionsDataSource;
import com.velledex.settings.Clock;
import com.velledex.settings.SettingsStore;

/** Builds each data source of the data-usage database once, on one DatabaseFactory. */
public class DataUsageDataSourceFactoryImpl implements DataUsageDataSourceFactory {

    private final UserStatisticDataSource userStatisticDataSource;
    private final UserStatisticDataSource monthlyStatisticDataSource;
    private final DomainStatisticDataSource domainStatisticDataSource;
    private final TrackedResourceDataSource trackedResourceDataSource;
    private final ResponseHashDataSource responseHashDataSource;
    private final ConnectionUsageStore connectionUsageStore;
    private final WifiSessionsDataSource wifiSessionsDataSource;
    private final NetworkAccessPointDataSource networkAccessPointDataSource;
    private final ServerQuotaDataSource serverQuotaDataSource;
    private final ProductDataSource productDataSource;
    private final LicenseDataSource licenseDataSource;
    private final SsidDataSource ssidDataSource;
    private final DataUsageIntermediateStorage intermediateStorage = new DataUsageIntermediateStorage();

    public DataUsageDataSourceFactoryImpl(Clock clock, DatabaseFactory databaseFactory,
                                          DataUsageSettingsSource settingsSource, SettingsStore preferences) {
        userStatisticDataSource = new UserStatisticDataSource(databaseFactory,
                DataUsageSchemaFactory.USER_STATISTIC, settingsSource);
        monthlyStatisticDataSource = new UserStatisticDataSource(databaseFactory,
                DataUsageSchemaFactory.MONTHLY_USER_STATISTIC, settingsSource);
        domainStatisticDataSource = new DomainStatisticDataSource(databaseFactory);
        trackedResourceDataSource = new TrackedResourceDataSource(databaseFactory);
        responseHashDataSource = new ResponseHashDataSource(databaseFactory);
        connectionUsageStore = new ConnectionUsageStore(databaseFactory);
        wifiSessionsDataSource = new WifiSessionsDataSource(databaseFactory);
        networkAccessPointDataSource = new NetworkAccessPointDataSource(databaseFactory);
        serverQuotaDataSource = new ServerQuotaDataSource(databaseFactory);
        productDataSource = new ProductDataSource(databaseFactory);
        licenseDataSource = new LicenseDataSource(databaseFactory);
        ssidDataSource = new SsidDataSource(databaseFactory);
    }

    @Override
    public UserStatisticDataSource getUserStatisticDataSource() {
        return userStatisticDataSource;
    }

    @Override
    public UserStatisticDataSource getMonthlyStatisticDataSource() {
        return monthlyStatisticDataSource;
    }

    @Override
    public DomainStatisticDataSource getDomainStatisticDataSource() {
        return domainStatisticDataSource;
    }

    @Override
    public TrackedResourceDataSource getTrackedResourceDataSource() {
        return trackedResourceDataSource;
    }

    @Override
    public ResponseHashDataSource getResponseHashDataSource() {
        return responseHashDataSource;
    }

    @Override
    public ConnectionUsageStore getConnectionUsageStore() {
        return connectionUsageStore;
    }

    @Override
    public WifiSessionsDataSource getWifiSessionSource() {
        return wifiSessionsDataSource;
    }

    @Override
    public NetworkAccessPointDataSource getNetworkAccessPointDataSource() {
        return networkAccessPointDataSource;
    }

    @Override
    public ServerQuotaDataSource getServerQuotaDataSource() {
        return serverQuotaDataSource;
    }

    @Override
    public ProductDataSource getProductDataSource() {
        return productDataSource;
    }

    @Override
    public LicenseDataSource getLicenseDataSource() {
        return licenseDataSource;
    }

    @Override
    public SsidDataSource getSsidDataSource() {
        return ssidDataSource;
    }

    @Override
    public DataUsageIntermediateStorage getDataUsageDataSource() {
        return intermediateStorage;
    }
}
