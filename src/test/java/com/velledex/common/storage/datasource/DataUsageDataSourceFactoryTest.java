package com.velledex.common.storage.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.data.model.TrackedStatistic;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSettingsSource;
import com.velledex.common.storage.model.UserStatistic;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.support.DefaultClock;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUsageDataSourceFactoryTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private DataUsageDataSourceFactory factory;

    /** Built as CacheEngineModule's provider builds it. */
    public static DataUsageDataSourceFactory newFactory() {
        return newFactory(false);
    }

    /** statisticsEnabled sets the statistics setting, which the monthly roll-up asks for. */
    public static DataUsageDataSourceFactory newFactory(boolean statisticsEnabled) {
        Context context = RuntimeEnvironment.getApplication();
        PropertyBuilder defaults = new PropertyBuilder();
        SettingsStore preferences = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(
                new SharedPreferencesStore(context.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)),
                defaults), defaults, new DefaultValidatingPreferenceStore(defaults));
        preferences.putString(PreferenceKey.STATS_ENABLED, String.valueOf(statisticsEnabled));
        DatabaseFactory databaseFactory = new DatabaseFactory(context, new DataUsageSchemaFactory(), null);
        return new DataUsageDataSourceFactoryImpl(new DefaultClock(), databaseFactory, new DataUsageSettingsSource(preferences),
                preferences);
    }

    @Before
    public void setUp() {
        factory = newFactory();
    }

    @Test
    public void samplesOfADomainAndAnAppAreReadBackPerDayAndSummedOverThirtyDays() throws Exception {
        TransactionalStatisticSource users = factory.getUserStatisticDataSource();
        DomainStatisticDataSource domains = factory.getDomainStatisticDataSource();
        users.open();
        domains.open();
        long today = CookieDomainUtil.startOfDay(System.currentTimeMillis());
        for (long day : new long[]{today, today - 10 * DAY, today - 40 * DAY}) {
            UserStatistic app = new UserStatistic();
            app.setClientId("com.example.app");
            app.setSource("com.example.app");
            app.setConnectionType(ConnectionType.WIFI);
            app.setTimestamp(day);
            app.addTotalBytes(1000);
            users.insert(app);
            DomainStatisticRow row = new DomainStatisticRow();
            row.domain = "example.com";
            row.createdTime = day;
            row.addInboundBytes(700);
            row.addOutboundBytes(300);
            domains.insert(row);
        }
        long since = CookieDomainUtil.relativeTime(null, null, null, -30, 0, 0, 0, 0);

        List<TrackedStatistic> perDay = users.findSince(since);
        assertEquals(2, perDay.size());
        assertEquals(today - 10 * DAY, perDay.get(0).getTimestamp());
        assertEquals(ConnectionType.WIFI, perDay.get(1).getConnectionType());
        assertEquals(1, users.findByClient("com.example.app", today).size());
        assertEquals(2000, users.sumTotalBytes(since));
        assertEquals(1, users.countSources(since));
        assertEquals(1, domains.countDomains(since));
        assertEquals(3000, domains.getTopDomains(5).get(0).totalBytes);
    }

    @Test
    public void domainRowsArePostedAgainOnlyAfterTheyGrow() throws Exception {
        DomainStatisticDataSource domains = factory.getDomainStatisticDataSource();
        DomainStatisticRow row = new DomainStatisticRow();
        row.domain = "example.com";
        row.createdTime = 1000;
        row.addInboundBytes(100);
        row.addRequestCount(1);
        domains.insert(row);

        assertTrue(domains.getRowsToPost(999, "10").isEmpty());
        List<DomainStatisticRow> toPost = domains.getRowsToPost(2000, "10");
        assertEquals(1, domains.markPosted(toPost, 2000));
        assertTrue(domains.getRowsToPost(2000, "10").isEmpty());
        row.addInboundBytes(50);
        domains.update(row);
        assertEquals(100, domains.getRowsToPost(3000, "10").get(0).syncedBytes);
    }

    @Test
    public void anEmptyDatabaseGivesEmptyAnswers() throws Exception {
        assertTrue(factory.getUserStatisticDataSource().findAll().isEmpty());
        assertEquals(0, factory.getMonthlyStatisticDataSource().sumTotalBytes(0));
        assertTrue(factory.getDomainStatisticDataSource().getTopDomains(10).isEmpty());
        assertTrue(factory.getDomainStatisticDataSource().getRowsToPost(Long.MAX_VALUE, "100").isEmpty());
        assertNull(factory.getTrackedResourceDataSource().findResource("example.com", "/"));
        assertTrue(factory.getConnectionUsageStore().getRows().isEmpty());
        assertTrue(factory.getWifiSessionSource().getRowsToPost().isEmpty());
        assertNull(factory.getNetworkAccessPointDataSource().findById(1));
        assertEquals(0, factory.getServerQuotaDataSource().getUsedBytes("dcp"));
        assertTrue(factory.getLicenseDataSource().getLicenses().isEmpty());
    }
}
