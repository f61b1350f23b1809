package com.velledex.common.storage.datasource.schema;

import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.common.data.model.DailyDomainCachedBytesRow;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.data.source.ResponseHashDataSource;
import com.velledex.common.data.source.ServerQuotaDataSource;
import com.velledex.common.data.source.SsidDataSource;
import com.velledex.common.storage.model.TrackedResource;
import com.velledex.common.storage.model.UserStatistic;
import com.velledex.common.store.rows.NetworkAccessPointRow;
import com.velledex.common.store.rows.WifiSessionRow;

import java.util.Arrays;
import java.util.List;

import static com.velledex.common.data.source.StatisticDataSource.createTable;

/**
 * The data-usage database: statistics, Wi-Fi sessions, access points, quota, products, licences
 * and SSID states.
 */
public class DataUsageSchemaFactory implements SchemaFactory {

    public static final String USER_STATISTIC = "user_statistic";
    public static final String MONTHLY_USER_STATISTIC = "monthly_user_statistic";

    @Override
    public String getDatabaseName() {
        return "datausage.db";
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public List<String> getCreateStatements() {
        return Arrays.asList(
                createTable(USER_STATISTIC, UserStatistic.class),
                createTable(MONTHLY_USER_STATISTIC, UserStatistic.class),
                createTable("domain_statistic", DomainStatisticRow.class),
                "CREATE INDEX domain_statistic_domain ON domain_statistic (domain)",
                createTable("tracked_resource", TrackedResource.class),
                createTable("connection_usage", DailyDomainCachedBytesRow.class),
                createTable("wifi_session", WifiSessionRow.class),
                createTable("network_access_point", NetworkAccessPointRow.class),
                ResponseHashDataSource.CREATE_TABLE,
                ServerQuotaDataSource.CREATE_TABLE,
                ProductDataSource.CREATE_TABLE,
                LicenseDataSource.CREATE_TABLE,
                SsidDataSource.CREATE_TABLE);
    }
}
