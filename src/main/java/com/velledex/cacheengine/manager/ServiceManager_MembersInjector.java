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
    private final Provider<PauseListener> pauseListenerProvider;
    private final Provider<NetworkInfoProvider> connectionInfoProviderProvider;
    private final Provider<CaptivePortalState> proxyStateManagerProvider;
    private final Provider<ProxyServerHandler> proxyServerHandlerProvider;
    private final Provider<NetworkInfo2> networkInfo2Provider;
    private final Provider<ClientContext> clientContextProvider;
    private final Provider<ServiceManagerState> serviceManagerStateProvider;
    private final Provider<StateHolder> stateHolderProvider;
    private final Provider<CleanupTask> cleanupTaskProvider;
    private final Provider<CacheCleaner> cacheCleanerProvider;
    private final Provider<EventBus> eventBusProvider;
    private final Provider<PlatformRestrictions> serviceIntentHelperProvider;
    private final Provider<DataListener> locationHelperProvider;
    private final Provider<FeatureManager> featureManagerProvider;
    private final Provider<NetworkMonitor> networkMonitorProvider;
    private final Provider<MmcClient> mmcClientProvider;

    public ServiceManager_MembersInjector(Provider<ConnectionPolicy> connectionMonitorProvider, Provider<AutoSecureController> proxyManagerProvider, Provider<SettingsStore> prefsProvider, Provider<CaptivePortalState> wifiHelperProvider, Provider<AutoReenabler> autoReenablerProvider, Provider<PauseListener> pauseListenerProvider, Provider<NetworkInfoProvider> connectionInfoProviderProvider, Provider<CaptivePortalState> proxyStateManagerProvider, Provider<ProxyServerHandler> proxyServerHandlerProvider, Provider<NetworkInfo2> networkInfo2Provider, Provider<ClientContext> clientContextProvider, Provider<ServiceManagerState> serviceManagerStateProvider, Provider<StateHolder> stateHolderProvider, Provider<CleanupTask> cleanupTaskProvider, Provider<CacheCleaner> cacheCleanerProvider, Provider<EventBus> eventBusProvider, Provider<PlatformRestrictions> serviceIntentHelperProvider, Provider<DataListener> locationHelperProvider, Provider<FeatureManager> featureManagerProvider, Provider<NetworkMonitor> networkMonitorProvider, Provider<MmcClient> mmcClientProvider) {
        this.connectionMonitorProvider = connectionMonitorProvider;
        this.proxyManagerProvider = proxyManagerProvider;
        this.prefsProvider = prefsProvider;
        this.wifiHelperProvider = wifiHelperProvider;
        this.autoReenablerProvider = autoReenablerProvider;
        this.pauseListenerProvider = pauseListenerProvider;
        this.connectionInfoProviderProvider = connectionInfoProviderProvider;
        this.proxyStateManagerProvider = proxyStateManagerProvider;
        this.proxyServerHandlerProvider = proxyServerHandlerProvider;
        this.networkInfo2Provider = networkInfo2Provider;
        this.clientContextProvider = clientContextProvider;
        this.serviceManagerStateProvider = serviceManagerStateProvider;
        this.stateHolderProvider = stateHolderProvider;
        this.cleanupTaskProvider = cleanupTaskProvider;
        this.cacheCleanerProvider = cacheCleanerProvider;
        this.eventBusProvider = eventBusProvider;
        this.serviceIntentHelperProvider = serviceIntentHelperProvider;
        this.locationHelperProvider = locationHelperProvider;
        this.featureManagerProvider = featureManagerProvider;
        this.networkMonitorProvider = networkMonitorProvider;
        this.mmcClientProvider = mmcClientProvider;
    }

    @Override
    public void injectMembers(ServiceManager instance) {
        instance.connectionMonitor = connectionMonitorProvider.get();
        instance.proxyManager = proxyManagerProvider.get();
        instance.prefs = prefsProvider.get();
        instance.wifiHelper = wifiHelperProvider.get();
        instance.autoReenabler = autoReenablerProvider.get();
        instance.pauseListener = pauseListenerProvider.get();
        instance.connectionInfoProvider = connectionInfoProviderProvider.get();
        instance.proxyStateManager = proxyStateManagerProvider.get();
        instance.proxyServerHandler = proxyServerHandlerProvider.get();
        instance.networkInfo2 = networkInfo2Provider.get();
        instance.clientContext = clientContextProvider.get();
        instance.serviceManagerState = serviceManagerStateProvider.get();
        instance.stateHolder = stateHolderProvider.get();
        instance.cleanupTask = cleanupTaskProvider.get();
        instance.cacheCleaner = cacheCleanerProvider.get();
        instance.eventBus = eventBusProvider.get();
        instance.serviceIntentHelper = serviceIntentHelperProvider.get();
        instance.locationHelper = locationHelperProvider.get();
        instance.featureManager = featureManagerProvider.get();
        instance.networkMonitor = networkMonitorProvider.get();
        instance.mmcClient = mmcClientProvider.get();
    }
}
