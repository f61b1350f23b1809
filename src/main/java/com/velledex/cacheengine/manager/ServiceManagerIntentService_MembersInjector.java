package com.velledex.cacheengine.manager;

import com.velledex.cache.ConnectionPolicy;
import com.velledex.common.client.ClientContext;
import com.velledex.managementconsole.MmcClient;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;
import dagger.MembersInjector;
import javax.inject.Provider;

/** Fills the fields ServiceManagerIntentService declares @Inject, each from its provider. */
public final class ServiceManagerIntentService_MembersInjector implements MembersInjector<ServiceManagerIntentService> {
    private final Provider<ConnectionPolicy> networkMonitorProvider;
    private final Provider<SettingsStore> prefsProvider;
    private final Provider<PauseListener> serviceStarterProvider;
    private final Provider<NetworkInfoProvider> configProviderProvider;
    private final Provider<NetworkInfo2> cacheSettingsProvider;
    private final Provider<ClientContext> eventTrackerProvider;
    private final Provider<ServiceManagerState> eventBusProvider;
    private final Provider<PlatformRestrictions> serviceIntentHelperProvider;
    private final Provider<MmcClient> dataCompressionManagerProvider;
    private final Provider<NetworkMonitor> proxyHandlerProvider;

    public ServiceManagerIntentService_MembersInjector(Provider<ConnectionPolicy> networkMonitorProvider, Provider<SettingsStore> prefsProvider, Provider<PauseListener> serviceStarterProvider, Provider<NetworkInfoProvider> configProviderProvider, Provider<NetworkInfo2> cacheSettingsProvider, Provider<ClientContext> eventTrackerProvider, Provider<ServiceManagerState> eventBusProvider, Provider<PlatformRestrictions> serviceIntentHelperProvider, Provider<MmcClient> dataCompressionManagerProvider, Provider<NetworkMonitor> proxyHandlerProvider) {
        this.networkMonitorProvider = networkMonitorProvider;
        this.prefsProvider = prefsProvider;
        this.serviceStarterProvider = serviceStarterProvider;
        this.configProviderProvider = configProviderProvider;
        this.cacheSettingsProvider = cacheSettingsProvider;
        this.eventTrackerProvider = eventTrackerProvider;
        this.eventBusProvider = eventBusProvider;
        this.serviceIntentHelperProvider = serviceIntentHelperProvider;
        this.dataCompressionManagerProvider = dataCompressionManagerProvider;
        this.proxyHandlerProvider = proxyHandlerProvider;
    }

    @Override
    public void injectMembers(ServiceManagerIntentService instance) {
        instance.networkMonitor = networkMonitorProvider.get();
        instance.prefs = prefsProvider.get();
        instance.serviceStarter = serviceStarterProvider.get();
        instance.configProvider = configProviderProvider.get();
        instance.cacheSettings = cacheSettingsProvider.get();
        instance.eventTracker = eventTrackerProvider.get();
        instance.eventBus = eventBusProvider.get();
        instance.serviceIntentHelper = serviceIntentHelperProvider.get();
        instance.dataCompressionManager = dataCompressionManagerProvider.get();
        instance.proxyHandler = proxyHandlerProvider.get();
    }
}
