package com.velledex.cacheengine.manager;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.tasks.CleanupTask;
import com.velledex.common.client.ClientContext;
import com.velledex.managementconsole.MmcClient;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.ProxyServerHandler;
import com.velledex.settings.DataListener;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;
import dagger.MembersInjector;
import javax.inject.Provider;

/** Fills the fields ServiceManager declares @Inject, each from its provider. */
public final class ServiceManager_MembersInjector implements MembersInjector<ServiceManager> {
    private final Provider<ConnectionPolicy> connectionMonitorProvider;
    private final Provider<AutoSecureController> proxyManagerProvider;
    private final Provider<SettingsStore> prefsProvider;
    private final Provider<CaptivePortalState> wifiHelperProvider;
    private final Provider<AutoReenabler> autoReenablerProvider;
    private final Provider<PauseListener> serviceStarterProvider;
    private final Provider<NetworkInfoProvider> connectionInfoProviderProvider;
    private final Provider<CaptivePortalState> proxyStateManagerProvider;
    private final Provider<ProxyServerHandler> proxyServerHandlerProvider;
    private final Provider<NetworkInfo2> networkInfoProviderProvider;
    private final Provider<ClientContext> eventTrackerProvider;
    private final Provider<ServiceManagerState> eventBusProvider;
    private final Provider<StateHolder> stateHolderProvider;
    private final Provider<CleanupTask> cleanupTaskProvider;
    private final Provider<CacheCleaner> cacheCleanerProvider;
    private final Provider<EventBus> ipResolverProvider;
    private final Provider<PlatformRestrictions> serviceIntentHelperProvider;
    private final Provider<DataListener> locationHelperProvider;
    private final Provider<FeatureManager> cacheRegistryProvider;
    private final Provider<NetworkMonitor> proxyHandlerProvider;
    private final Provider<MmcClient> dataCompressionManagerProvider;

    public ServiceManager_MembersInjector(Provider<ConnectionPolicy> connectionMonitorProvider, Provider<AutoSecureController> proxyManagerProvider, Provider<SettingsStore> prefsProvider, Provider<CaptivePortalState> wifiHelperProvider, Provider<AutoReenabler> autoReenablerProvider, Provider<PauseListener> serviceStarterProvider, Provider<NetworkInfoProvider> connectionInfoProviderProvider, Provider<CaptivePortalState> proxyStateManagerProvider, Provider<ProxyServerHandler> proxyServerHandlerProvider, Provider<NetworkInfo2> networkInfoProviderProvider, Provider<ClientContext> eventTrackerProvider, Provider<ServiceManagerState> eventBusProvider, Provider<StateHolder> stateHolderProvider, Provider<CleanupTask> cleanupTaskProvider, Provider<CacheCleaner> cacheCleanerProvider, Provider<EventBus> ipResolverProvider, Provider<PlatformRestrictions> serviceIntentHelperProvider, Provider<DataListener> locationHelperProvider, Provider<FeatureManager> cacheRegistryProvider, Provider<NetworkMonitor> proxyHandlerProvider, Provider<MmcClient> dataCompressionManagerProvider) {
        this.connectionMonitorProvider = connectionMonitorProvider;
        this.proxyManagerProvider = proxyManagerProvider;
        this.prefsProvider = prefsProvider;
        this.wifiHelperProvider = wifiHelperProvider;
        this.autoReenablerProvider = autoReenablerProvider;
        this.serviceStarterProvider = serviceStarterProvider;
        this.connectionInfoProviderProvider = connectionInfoProviderProvider;
        this.proxyStateManagerProvider = proxyStateManagerProvider;
        this.proxyServerHandlerProvider = proxyServerHandlerProvider;
        this.networkInfoProviderProvider = networkInfoProviderProvider;
        this.eventTrackerProvider = eventTrackerProvider;
        this.eventBusProvider = eventBusProvider;
        this.stateHolderProvider = stateHolderProvider;
        this.cleanupTaskProvider = cleanupTaskProvider;
        this.cacheCleanerProvider = cacheCleanerProvider;
        this.ipResolverProvider = ipResolverProvider;
        this.serviceIntentHelperProvider = serviceIntentHelperProvider;
        this.locationHelperProvider = locationHelperProvider;
        this.cacheRegistryProvider = cacheRegistryProvider;
        this.proxyHandlerProvider = proxyHandlerProvider;
        this.dataCompressionManagerProvider = dataCompressionManagerProvider;
    }

    @Override
    public void injectMembers(ServiceManager instance) {
        instance.connectionMonitor = connectionMonitorProvider.get();
        instance.proxyManager = proxyManagerProvider.get();
        instance.prefs = prefsProvider.get();
        instance.wifiHelper = wifiHelperProvider.get();
        instance.autoReenabler = autoReenablerProvider.get();
        instance.serviceStarter = serviceStarterProvider.get();
        instance.connectionInfoProvider = connectionInfoProviderProvider.get();
        instance.proxyStateManager = proxyStateManagerProvider.get();
        instance.proxyServerHandler = proxyServerHandlerProvider.get();
        instance.networkInfoProvider = networkInfoProviderProvider.get();
        instance.eventTracker = eventTrackerProvider.get();
        instance.eventBus = eventBusProvider.get();
        instance.stateHolder = stateHolderProvider.get();
        instance.cleanupTask = cleanupTaskProvider.get();
        instance.cacheCleaner = cacheCleanerProvider.get();
        instance.ipResolver = ipResolverProvider.get();
        instance.serviceIntentHelper = serviceIntentHelperProvider.get();
        instance.locationHelper = locationHelperProvider.get();
        instance.cacheRegistry = cacheRegistryProvider.get();
        instance.proxyHandler = proxyHandlerProvider.get();
        instance.dataCompressionManager = dataCompressionManagerProvider.get();
    }
}
