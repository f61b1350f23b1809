package com.velledex.cacheengine.settings;

import com.velledex.cache.EventBus;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.settings.SettingsStore;

/** Fills the fields CacheSettingsFragment declares @Inject. */
public final class CacheSettingsFragment_MembersInjector {

    private CacheSettingsFragment_MembersInjector() {
    }

    public static void injectSettingsStore(CacheSettingsFragment instance, SettingsStore settingsStore) {
        instance.settingsStore = settingsStore;
    }

    public static void injectPauseListener(CacheSettingsFragment instance, PauseListener pauseListener) {
        instance.pauseListener = pauseListener;
    }

    public static void injectDataUsageDataSourceFactory(CacheSettingsFragment instance, DataUsageDataSourceFactory dataUsageDataSourceFactory) {
        instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
    }

    public static void injectEventBus(CacheSettingsFragment instance, EventBus eventBus) {
        instance.eventBus = eventBus;
    }

    public static void injectBlockedSitesManager(CacheSettingsFragment instance, DomainBlacklist blockedSitesManager) {
        instance.blockedSitesManager = blockedSitesManager;
    }

    public static void injectDataManager(CacheSettingsFragment instance, TelephonyManager2 dataManager) {
        instance.dataManager = dataManager;
    }

    public static void injectConfigHolder(CacheSettingsFragment instance, ProductManagerFactory configHolder) {
        instance.configHolder = configHolder;
    }

    public static void injectStateProvider(CacheSettingsFragment instance, ServiceManagerState stateProvider) {
        instance.stateProvider = stateProvider;
    }

    public static void injectObjectStoreManager(CacheSettingsFragment instance, ObjectStoreManager objectStoreManager) {
        instance.objectStoreManager = objectStoreManager;
    }

    public static void injectNetworkInfoProvider(CacheSettingsFragment instance, NetworkInfoProvider networkInfoProvider) {
        instance.networkInfoProvider = networkInfoProvider;
    }

    public static void injectProxyServer(CacheSettingsFragment instance, ProxyServer proxyServer) {
        instance.proxyServer = proxyServer;
    }

    public static void injectWifiProxyController(CacheSettingsFragment instance, NetworkMonitor wifiProxyController) {
        instance.wifiProxyController = wifiProxyController;
    }

    public static void injectCacheManager(CacheSettingsFragment instance, CacheManager cacheManager) {
        instance.cacheManager = cacheManager;
    }
}
