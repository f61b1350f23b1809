package com.velledex.usage.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.ServerQuotaManager;
import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;
import com.velledex.cache.aggregation.intermediate.RequestStatisticAggregateKey;
import com.velledex.cache.aggregation.intermediate.ResourceAggregateKey;
import com.velledex.cache.aggregation.intermediate.UsageSample;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.data.model.DomainStatisticRow;
import com.velledex.common.data.model.TrackedStatistic;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.DataUsageDataSourceFactoryTest;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactoryImpl;
import com.velledex.common.storage.datasource.schema.DomainBlacklistSchemaFactory;
import com.velledex.common.storage.model.UserStatistic;
import com.velledex.common.util.CookieDomainUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataUsageAggregatorTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void scheduledRunTurnsSamplesIntoRowsAndStopRunsALastAggregation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataUsageDataSourceFactory factory = DataUsageDataSourceFactoryTest.newFactory(true);
        DataUsageIntermediateStorage samples = factory.getDataUsageDataSource();
        final int[] flushes = {0};
        ServerQuotaManager quota = new ServerQuotaManager() {
            @Override
            public void flushToDatabase() {
                flushes[0]++;
            }
        };
        UserStatistic old = new UserStatistic();
        old.setClientId("com.example.app");
        old.setSource("com.example.app");
        old.setOperatorCode("");
        old.setTimestamp(System.currentTimeMillis() - 100 * DAY);
        old.addTotalBytes(5000);
        factory.getUserStatisticDataSource().insert(old);
        factory.getTrackedResourceDataSource().insertResource("old.example.com", "/a", 1, 1, 1, null);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("datausage.db").getPath(), null, 0);
        db.execSQL("UPDATE tracked_resource SET lastRequested = ?", new Object[]{System.currentTimeMillis() - 120 * DAY});
        db.close();

        DataUsageAggregator aggregator = DataUsageAggregator.INSTANCE;
        aggregator.setConfig(new GlobalConfig());
        aggregator.setIntermediateStorage(samples);
        aggregator.setAggregatorIntermediate(new DataUsageAggregatorIntermediate());
        aggregator.setConnectionUsageStore(factory.getConnectionUsageStore());
        aggregator.setDomainStatisticSource(factory.getDomainStatisticDataSource());
        aggregator.setTrackedResourceSource(factory.getTrackedResourceDataSource());
        aggregator.setUserStatisticSource(factory.getUserStatisticDataSource());
        aggregator.setSecondaryUserStatisticSource(factory.getMonthlyStatisticDataSource());
        aggregator.setServerQuotaManager(quota);
        aggregator.setDomainBlacklist(new DomainBlacklist(new DomainBlacklistDataSourceFactoryImpl(
                new DatabaseFactory(context, new DomainBlacklistSchemaFactory(), null)).getDataSource(), null));
        RequestStatisticAggregateKey key = key();
        samples.addRequestSample(key, sample(1000));
        samples.addRequestSample(key, sample(500));
        samples.addResourceSample(new ResourceAggregateKey("example.com", "/logo.png", "image/png"), sample(300));
        UsageSample connection = new UsageSample();
        connection.openConnectionCount = 2;
        samples.addOpenConnectionSample(key, connection);

        int[] counts = aggregator.runAggregation();

        assertEquals(1, counts[0]);
        List<DomainStatisticRow> rows = factory.getDomainStatisticDataSource().findByDomain("example.com");
        assertEquals(1, rows.size());
        assertEquals(1600, rows.get(0).inboundBytes);
        assertEquals(2, rows.get(0).requestCount);
        assertEquals(2, rows.get(0).openConnectionCount);
        List<TrackedStatistic> users = factory.getUserStatisticDataSource().findAll();
        assertEquals(1, users.size());
        assertEquals(1600, users.get(0).getTotalBytes());
        assertEquals(CookieDomainUtil.startOfDay(System.currentTimeMillis()), users.get(0).getTimestamp());
        assertEquals(5000, factory.getMonthlyStatisticDataSource().findAll().get(0).getTotalBytes());
        assertEquals(1, factory.getTrackedResourceDataSource().findResource("example.com", "/logo.png").requestCount);
        assertNull(factory.getTrackedResourceDataSource().findResource("old.example.com", "/a"));
        assertEquals(1500, factory.getConnectionUsageStore().getRows().get(0).bytesFromCache);
        assertEquals(1, flushes[0]);

        samples.addRequestSample(key, sample(100));
        aggregator.stop();

        assertEquals(1750, factory.getDomainStatisticDataSource().findByDomain("example.com").get(0).inboundBytes);
        assertEquals(2, flushes[0]);
    }

    private static RequestStatisticAggregateKey key() {
        RequestStatisticAggregateKey key = new RequestStatisticAggregateKey();
        key.domain = "example.com";
        key.source = "com.example.app";
        key.clientId = "com.example.app";
        key.operatorCode = "";
        key.connectionType = ConnectionType.WIFI;
        key.timestamp = System.currentTimeMillis();
        return key;
    }

    private static UsageSample sample(long bodyBytes) {
        UsageSample sample = new UsageSample();
        sample.inboundHeaderBytes = 50;
        sample.inboundBodyBytes = bodyBytes;
        sample.requestCount = 1;
        return sample;
    }
}
