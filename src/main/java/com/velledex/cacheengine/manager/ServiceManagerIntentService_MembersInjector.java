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
    private final Provider<ConnectionPolicy> connectionPolicyProvider;
    private final Provider<SettingsStore> prefsProvider;
    private final Provider<PauseListener> pauseListenerProvider;
    private final Provider<NetworkInfoProvider> networkInfoProviderProvider;
    private final Provider<NetworkInfo2> networkInfo2Provider;
    private final Provider<ClientContext> clientContextProvider;
    private final Provider<ServiceManagerState> serviceManagerStateProvider;
    private final Provider<PlatformRestrictions> serviceIntentHelperProvider;
    private final Provider<MmcClient> mmcClientProvider;
    private final Provider<NetworkMonitor> networkMonitorProvider;

    public ServiceManagerIntentService_MembersInjector(Provider<ConnectionPolicy> connectionPolicyProvider, Provider<SettingsStore> prefsProvider, Provider<PauseListener> pauseListenerProvider, Provider<NetworkInfoProvider> networkInfoProviderProvider, Provider<NetworkInfo2> networkInfo2Provider, Provider<ClientContext> clientContextProvider, Provider<ServiceManagerState> serviceManagerStateProvider, Provider<PlatformRestrictions> serviceIntentHelperProvider, Provider<MmcClient> mmcClientProvider, Provider<NetworkMonitor> networkMonitorProvider) {
        this.connectionPolicyProvider = connectionPolicyProvider;
        this.prefsProvider = prefsProvider;
        this.pauseListenerProvider = pauseListenerProvider;
        this.networkInfoProviderProvider = networkInfoProviderProvider;
        this.networkInfo2Provider = networkInfo2Provider;
        this.clientContextProvider = clientContextProvider;
        this.serviceManagerStateProvider = serviceManagerStateProvider;
        this.serviceIntentHelperProvider = serviceIntentHelperProvider;
        this.mmcClientProvider = mmcClientProvider;
        this.networkMonitorProvider = networkMonitorProvider;
    }

    @Override
    public void injectMembers(ServiceManagerIntentService instance) {
        instance.connectionPolicy = connectionPolicyProvider.get();
        instance.prefs = prefsProvider.get();
        instance.pauseListener = pauseListenerProvider.get();
        instance.networkInfoProvider = networkInfoProviderProvider.get();
        instance.networkInfo2 = networkInfo2Provider.get();
        instance.clientContext = clientContextProvider.get();
        instance.serviceManagerState = serviceManagerStateProvider.get();
        instance.serviceIntentHelper = serviceIntentHelperProvider.get();
        instance.mmcClient = mmcClientProvider.get();
        instance.networkMonitor = networkMonitorProvider.get();
    }
}
