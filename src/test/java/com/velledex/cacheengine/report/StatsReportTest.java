package com.velledex.cacheengine.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.PrSenderTest;
import com.velledex.cache.ThreadedCacheUsage;
import com.velledex.cache.manager.AccountManager;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.CacheUsageDataSourceFactoryImpl;
import com.velledex.common.storage.datasource.DataUsageDataSourceFactoryTest;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.CacheUsageSchemaFactory;
import com.velledex.common.storage.model.UserStatistic;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.proxy.RestrictNetworkFilterTest;
import com.velledex.settings.CacheStats;
import com.velledex.util.pair.DirectoryReaderFactory;

import org.achartengine.b.e;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsReportTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ThreadedCacheUsage cacheUsage;

    @After
    public void tearDown() {
        cacheUsage.close();
    }

    @Test
    public void buildReportBuildsTheRowsAndChartSeriesFromStoredStatistics() throws Exception {
        // Only the domain with the most bytes is a top site.
        RestrictNetworkFilterTest.config(tmp, "global:\n  dataUsageResourceTrackingTopSiteLimit: 1\n");
        DataUsageDataSourceFactory factory = DataUsageDataSourceFactoryTest.newFactory();
        long today = CookieDomainUtil.startOfDay(System.currentTimeMillis());
        storeDay(factory, today - DAY, 300);
        storeDay(factory, today, 200);
        storeDomain(factory, "cdn.example.com", ConnectionType.WIFI, 1000, 4, 2, 500);
        storeDomain(factory, "api.example.com", ConnectionType.CELLULAR, 2000, 3, 0, 0);
        factory.getTrackedResourceDataSource().insertResource("cdn.example.com", "/a.js", 1, 10, 1, "");
        factory.getTrackedResourceDataSource().insertResource("api.example.com", "/v1", 1, 10, 1, "");
        factory.getTrackedResourceDataSource().insertResource("api.example.com", "/v2", 1, 10, 1, "");
        cacheUsage = new ThreadedCacheUsage(new DirectoryReaderFactory() { },
                new CacheUsageDataSourceFactoryImpl(new DatabaseFactory(RuntimeEnvironment.getApplication(),
                        new CacheUsageSchemaFactory(), null)).getDataSource());

        StatsReport report = new StatsReport(factory.getUserStatisticDataSource(),
                factory.getMonthlyStatisticDataSource(), factory.getDomainStatisticDataSource(),
                factory.getTrackedResourceDataSource(), factory.getWifiSessionSource(), null,
                accounts(new Account(1, null, "Unmatched sites", 0, false)), new DirectoryReaderFactory() { },
                PrSenderTest.settings(), RuntimeEnvironment.getApplication(), cacheUsage);
        List<Object> rows = report.buildReport();

        assertEquals("Totals", rows.get(0));
        TotalsRow totals = (TotalsRow) rows.get(1);
        assertEquals(7, totals.requestCount);
        assertEquals(5, totals.missCount);
        assertEquals(500, totals.wifiCachedBytes);
        assertEquals(2000, totals.cellularDataUsage);
        // Only the cached domain is listed under "Cached Domains".
        assertEquals("Cached Domains", rows.get(2));
        CacheStats cdn = (CacheStats) rows.get(3);
        assertEquals("cdn.example.com", cdn.getDomain());
        assertEquals("App Statistics", rows.get(4));
        // The app's rows carry its savings as a running total, one point a day.
        e series = (e) cdn.getSeries();
        assertEquals(300, series.b(0), 0);
        assertEquals(500, series.b(1), 0);
        // A tracked domain is marked only when it is a top site as well.
        assertFalse(cdn.tracked);
        CacheStats api = null;
        for (Object row : rows) {
            if (row instanceof CacheStats && "api.example.com".equals(((CacheStats) row).getDomain())) {
                api = (CacheStats) row;
            }
        }
        assertTrue(api.tracked);
        assertEquals(2, api.uniqueResourceCount);
        // The non-mobolized account has its own section.
        assertTrue(rows.contains("Unmatched sites"));
    }

    private static void storeDay(DataUsageDataSourceFactory factory, long day, long cachedBytes) throws Exception {
        UserStatistic stat = new UserStatistic();
        stat.setClientId("com.example.app");
        stat.setSource("com.example.app");
        stat.setAppUid(10001);
        stat.setConnectionType(ConnectionType.WIFI);
        stat.setTimestamp(day);
        stat.addTotalBytes(1000);
        stat.addCachedBytes(cachedBytes);
        factory.getUserStatisticDataSource().insert(stat);
    }

    private static void storeDomain(DataUsageDataSourceFactory factory, String domain, ConnectionType type,
            long bytes, long requests, long cachedCount, long cachedBytes) throws Exception {
        DomainStatisticRow row = new DomainStatisticRow();
        row.domain = domain;
        row.source = "com.example.app";
        row.appUid = 10001;
        row.connectionType = type;
        row.createdTime = System.currentTimeMillis();
        row.inboundBytes = bytes;
        row.requestCount = requests;
        row.cachedCount = cachedCount;
        row.cachedBytes = cachedBytes;
        factory.getDomainStatisticDataSource().insert(row);
    }

    private static AccountManager accounts(final Account nonMobolized) {
        return new AccountManager() {
            @Override
            public Account getByUid(int uid) {
                return null;
            }

            @Override
            public Account[] getAll() {
                return new Account[] {nonMobolized};
            }

            @Override
            public List<Account> findAllIncludingReserved() {
                return Collections.singletonList(nonMobolized);
            }

            @Override
            public Account getNonMobolizedAccount() {
                return nonMobolized;
            }

            @Override
            public void updateObject(Account account) {
            }
        };
    }
}
