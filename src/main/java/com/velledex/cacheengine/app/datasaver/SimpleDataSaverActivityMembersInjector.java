/*
 * Fills a SimpleDataSaverActivity's injected fields from ten providers. injectMembers first hands
 * each provider's value to the base-activity injector's static setters. It then sets the two
 * fields this subclass declares through its own static setters. Each call invokes get() on every
 * provider. The object store manager and cache usage providers are asked twice, once per class
 * level, so whether both levels hold one instance depends on how those providers are scoped.
 */
package com.velledex.cacheengine.app.datasaver;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.EventBus;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.app.SimpleBaseActivityMembersInjector;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.json.JsonParser;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

public final class SimpleDataSaverActivityMembersInjector implements MembersInjector<SimpleDataSaverActivity> {

    /**
     * Field names do not always match their types: levelManager holds the FeatureManager provider
     * and featureManager the JsonParser one. The setter each one feeds is decided by type in
     * injectMembers.
     */
    private javax.inject.Provider<SettingsStore> moboSharedPrefs;
    private javax.inject.Provider<EventBus> statsLogger;
    private javax.inject.Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactory;
    private javax.inject.Provider<ObjectStoreManager> objectStoreManager;
    private javax.inject.Provider<CacheUsageTracker> cacheUsage;
    private javax.inject.Provider<FeatureManager> levelManager;
    private javax.inject.Provider<JsonParser> featureManager;
    private javax.inject.Provider<ClientContext> appDataTracker;
    private javax.inject.Provider<ServiceManagerState> cacheManager;
    private javax.inject.Provider<PlatformRestrictions> cacheStorage;

    /**
     * Stores providers only; nothing is fetched until injectMembers runs.
     */
    public SimpleDataSaverActivityMembersInjector(javax.inject.Provider<SettingsStore> moboSharedPrefs, javax.inject.Provider<EventBus> statsLogger, javax.inject.Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactory, javax.inject.Provider<ObjectStoreManager> objectStoreManager, javax.inject.Provider<CacheUsageTracker> cacheUsage, javax.inject.Provider<FeatureManager> levelManager, javax.inject.Provider<JsonParser> featureManager, javax.inject.Provider<ClientContext> appDataTracker, javax.inject.Provider<ServiceManagerState> cacheManager, javax.inject.Provider<PlatformRestrictions> cacheStorage) {
        this.moboSharedPrefs = moboSharedPrefs;
        this.statsLogger = statsLogger;
        this.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
        this.objectStoreManager = objectStoreManager;
        this.cacheUsage = cacheUsage;
        this.levelManager = levelManager;
        this.featureManager = featureManager;
        this.appDataTracker = appDataTracker;
        this.cacheManager = cacheManager;
        this.cacheStorage = cacheStorage;
    }

    @Override
    public void injectMembers(SimpleDataSaverActivity instance) {
        // Base-class fields are filled first, so everything SimpleBaseActivity reads is in place
        // before the subclass fields are set.
        SimpleBaseActivityMembersInjector.injectMoboSharedPrefs(instance, moboSharedPrefs.get());
        SimpleBaseActivityMembersInjector.injectEventBus(instance, statsLogger.get());
        SimpleBaseActivityMembersInjector.injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactory.get());
        SimpleBaseActivityMembersInjector.injectObjectStoreManager(instance, objectStoreManager.get());
        SimpleBaseActivityMembersInjector.injectCacheUsage(instance, cacheUsage.get());
        SimpleBaseActivityMembersInjector.injectFeatureManager(instance, levelManager.get());
        SimpleBaseActivityMembersInjector.injectJsonParser(instance, featureManager.get());
        SimpleBaseActivityMembersInjector.injectClientContext(instance, appDataTracker.get());
        SimpleBaseActivityMembersInjector.injectServiceManagerState(instance, cacheManager.get());
        SimpleBaseActivityMembersInjector.injectPlatformRestrictions(instance, cacheStorage.get());

        // These two fields are declared again on the subclass, so they get their own assignment
        // from fresh get() calls.
        SimpleDataSaverActivityMembersInjector.injectObjectStoreManager(instance, objectStoreManager.get());
        SimpleDataSaverActivityMembersInjector.injectCacheUsage(instance, cacheUsage.get());
    }

    /**
     * Static setters write the protected fields directly, which works because this class shares
     * the activity's package.
     */
    public static void injectObjectStoreManager(SimpleDataSaverActivity instance, ObjectStoreManager manager) {
        instance.objectStoreManager = manager;
    }

    public static void injectCacheUsage(SimpleDataSaverActivity instance, CacheUsageTracker service) {
        instance.cacheUsage = service;
    }

}
