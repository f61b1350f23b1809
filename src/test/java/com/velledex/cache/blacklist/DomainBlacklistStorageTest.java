package com.velledex.cache.blacklist;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.BlacklistConfig.BlacklistCategories;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactory;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactoryImpl;
import com.velledex.common.storage.datasource.schema.DomainBlacklistSchemaFactory;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainBlacklistStorageTest {

    /** The blacklist's data source factory and settings as CacheEngineModule builds them. */
    public static DomainBlacklistDataSourceFactory dataSourceFactory() {
        Context context = RuntimeEnvironment.getApplication();
        return new DomainBlacklistDataSourceFactoryImpl(
                new DatabaseFactory(context, new DomainBlacklistSchemaFactory(), null));
    }

    public static SettingsStore settings() {
        PropertyBuilder defaults = new PropertyBuilder();
        return new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(new SharedPreferencesStore(
                RuntimeEnvironment.getApplication().getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)), defaults),
                defaults, new DefaultValidatingPreferenceStore(defaults));
    }

    public static void update(DomainBlacklistUpdater updater, String version, Map<String, Integer> domains)
            throws InterruptedException {
        updater.offer(version, domains);
        updater.start();
        while (updater.isRunning()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void updateReplacesTheListAndParentDomainsMatchMostSpecificFirst() throws Exception {
        DomainBlacklistDataSourceFactory factory = dataSourceFactory();
        DomainBlacklist blacklist = new DomainBlacklist(factory.getDataSource(), settings());
        DomainBlacklistUpdater updater = new DomainBlacklistUpdater(factory);
        assertEquals("", blacklist.getVersion());

        Map<String, Integer> first = new HashMap<>();
        first.put("old.example", 1);
        update(updater, "7", first);
        Map<String, Integer> second = new HashMap<>();
        second.put("example.com", 2);
        second.put("ads.example.com", 4);
        update(updater, "8", second);

        assertEquals("8", blacklist.getVersion());
        assertEquals(BlacklistCategories.CATEGORY_NONE, blacklist.getCategory("old.example"));
        assertEquals(BlacklistCategories.CATEGORY_PHISHING, blacklist.getCategory("WWW.Example.com"));
        assertEquals(BlacklistCategories.CATEGORY_PORN, blacklist.getCategory("x.ads.example.com"));
        assertEquals(BlacklistCategories.CATEGORY_NONE, blacklist.getCategory("example.org"));
    }

    @Test
    public void blocksAreRecordedUntilClearedOrTooOld() throws Exception {
        DomainBlacklistDataSourceFactory factory = dataSourceFactory();
        DomainBlacklist blacklist = new DomainBlacklist(factory.getDataSource(), settings());
        long start = System.currentTimeMillis();
        blacklist.block("a.example");
        blacklist.block("b.example");
        long end = System.currentTimeMillis();
        assertEquals(2, factory.getDataSource().getQuery().countMatching(start, end));

        assertEquals(0, blacklist.deleteOlderThan(start));
        blacklist.clear();
        assertEquals(0, factory.getDataSource().getQuery().countMatching(start, end));
        assertEquals(false, blacklist.isBlacklisted("a.example"));
    }
}
