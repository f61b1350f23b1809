package com.velledex.cacheengine.settings;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.settings.SettingsStore;

/** Fills the fields StatsPeriodBase declares @Inject. */
public final class StatsPeriodBase_MembersInjector {

    private StatsPeriodBase_MembersInjector() {
    }

    public static void injectDataSources(StatsPeriodBase instance, DataUsageDataSourceFactory dataSources) {
        instance.dataSources = dataSources;
    }

    public static void injectStoreManager(StatsPeriodBase instance, ObjectStoreManager storeManager) {
        instance.storeManager = storeManager;
    }

    public static void injectSettings(StatsPeriodBase instance, SettingsStore settings) {
        instance.settings = settings;
    }

    public static void injectCacheService(StatsPeriodBase instance, CacheUsageTracker cacheService) {
        instance.cacheService = cacheService;
    }
}
