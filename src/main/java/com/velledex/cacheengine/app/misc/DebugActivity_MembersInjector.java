package com.velledex.cacheengine.app.misc;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.settings.SettingsStore;

/** Fills the fields DebugActivity declares @Inject. */
public final class DebugActivity_MembersInjector {

    private DebugActivity_MembersInjector() {
    }

    public static void injectProxyServer(DebugActivity instance, ProxyServer proxyServer) {
        instance.proxyServer = proxyServer;
    }

    public static void injectAppSettings(DebugActivity instance, SettingsStore appSettings) {
        instance.appSettings = appSettings;
    }

    public static void injectAccountService(DebugActivity instance, ObjectStoreManager accountService) {
        instance.accountService = accountService;
    }

    public static void injectStatsProvider(DebugActivity instance, DataUsageDataSourceFactory statsProvider) {
        instance.statsProvider = statsProvider;
    }

    public static void injectDebugDataSource(DebugActivity instance, CacheUsageTracker debugDataSource) {
        instance.debugDataSource = debugDataSource;
    }
}
