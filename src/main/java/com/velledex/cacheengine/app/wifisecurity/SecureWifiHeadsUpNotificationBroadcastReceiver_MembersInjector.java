/*
 * Sets eight fields of a SecureWifiHeadsUpNotificationBroadcastReceiver from Dagger providers.
 * injectMembers calls get() once on each provider per call and hands the value to a matching
 * public static setter, which assigns the receiver's field with no checks. The setters can be used
 * on their own to set one field, for example from another injector. Because the fields are written
 * directly, the receiver's fields must be non-private and visible from this package.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cacheengine.manager.LicenseChecker;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.app.AppConfig2;
import com.velledex.common.client.ClientContext;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector implements MembersInjector<SecureWifiHeadsUpNotificationBroadcastReceiver> {
    /**
     * Each provider is read fresh on every injectMembers call; whether two calls yield the same
     * object depends on how the binding is scoped, not on this class.
     */
    private Provider<CaptivePortalState> captivePortalStateProvider;
    private Provider<SettingsStore> settingsStoreProvider;
    private Provider<ServiceManagerState> serviceManagerStateProvider;
    private Provider<ClientContext> clientContextProvider;
    private Provider<AppConfig2> appConfigProvider;
    private Provider<LicenseChecker> licenseCheckerProvider;
    private Provider<ConnectionPolicy> connectionPolicyProvider;
    private Provider<NetworkInfoProvider> networkInfoProviderProvider;

    /**
     * The order of the eight calls fixes which field is set first. If a provider's get() throws,
     * the fields after it keep their old values, so a partly injected receiver is possible.
     */
    @Override
    public final void injectMembers(SecureWifiHeadsUpNotificationBroadcastReceiver instance) {
        injectCaptivePortalState(instance, captivePortalStateProvider.get());
        injectSettingsStore(instance, settingsStoreProvider.get());
        injectServiceManagerState(instance, serviceManagerStateProvider.get());
        injectClientContext(instance, clientContextProvider.get());
        injectAppConfig(instance, appConfigProvider.get());
        injectLicenseChecker(instance, licenseCheckerProvider.get());
        injectConnectionPolicy(instance, connectionPolicyProvider.get());
        injectNetworkInfoProvider(instance, networkInfoProviderProvider.get());
    }

    /**
     * Like every setter here, this assigns whatever it is given, including null, and returns
     * nothing.
     */
    public static void injectCaptivePortalState(SecureWifiHeadsUpNotificationBroadcastReceiver instance, CaptivePortalState captivePortalState) {
        instance.captivePortalState = captivePortalState; }

    public static void injectSettingsStore(SecureWifiHeadsUpNotificationBroadcastReceiver instance, SettingsStore settingsStore) {
        instance.settingsStore = settingsStore;
    }

    public static void injectServiceManagerState(SecureWifiHeadsUpNotificationBroadcastReceiver instance, ServiceManagerState serviceManagerState) {
        instance.serviceManagerState = serviceManagerState;
    }

    public static void injectClientContext(SecureWifiHeadsUpNotificationBroadcastReceiver instance, ClientContext clientContext) {
        instance.clientContext = clientContext;
    }

    public static void injectAppConfig(SecureWifiHeadsUpNotificationBroadcastReceiver instance, AppConfig2 appConfig) {
        instance.appConfig = appConfig;
    }

    public static void injectLicenseChecker(SecureWifiHeadsUpNotificationBroadcastReceiver instance, LicenseChecker licenseChecker) {
        instance.licenseChecker = licenseChecker; }

    public static void injectConnectionPolicy(SecureWifiHeadsUpNotificationBroadcastReceiver instance, ConnectionPolicy connectionPolicy) {
        instance.connectionPolicy = connectionPolicy;
    }

    /**
     * The field name matches the parameter type, unlike the provider field
     * networkInfoProviderProvider, whose doubled suffix comes from naming a provider of a
     * NetworkInfoProvider.
     */
    public static void injectNetworkInfoProvider(SecureWifiHeadsUpNotificationBroadcastReceiver instance, NetworkInfoProvider networkInfoProvider) {
        instance.networkInfoProvider = networkInfoProvider;
    }
}
