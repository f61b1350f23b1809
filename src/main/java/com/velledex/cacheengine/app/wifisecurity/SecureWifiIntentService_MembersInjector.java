/*
 * Fills the fields of a SecureWifiIntentService, both the ones it inherits and its own, from
 * Dagger providers. injectMembers first sets the three inherited fields through the static setters
 * of BaseProductIntentService_MembersInjector, then sets the service's own eleven fields through
 * this class's static setters. Each setter only assigns the given value to a same-named field. The
 * data-usage factory provider is read twice, once for the inherited field and once for
 * eventTracker, so the two fields may hold different objects unless the binding is scoped.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.billing.services.BaseProductIntentService_MembersInjector;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cacheengine.manager.LicenseChecker;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.app.AppConfig2;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Setter and field names here do not follow their types. injectServiceConfig takes a
 * TelephonyManager2, and injectProxyServer takes a ForegroundAppHandler, so check the parameter
 * type before wiring a new provider.
 */
public final class SecureWifiIntentService_MembersInjector implements MembersInjector<SecureWifiIntentService> {
    private Provider<SettingsStore> sharedPrefsProvider;
    private Provider<ClientContext> clientContextProvider;
    /**
     * This one provider feeds two fields: the base-class data-usage field and eventTracker.
     */
    private Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider;
    private Provider<TelephonyManager2> telephonyManagerProvider;
    private Provider<CaptivePortalState> captivePortalStateProvider;
    private Provider<ProductManagerFactory> productManagerFactoryProvider;
    private Provider<ConnectionPolicy> connectionPolicyProvider;
    private Provider<ServiceManagerState> serviceManagerStateProvider;
    private Provider<ForegroundAppHandler> foregroundAppHandlerProvider;
    private Provider<NetworkMonitor> networkMonitorProvider;
    private Provider<NetworkInfoProvider> networkInfoProviderProvider;
    private Provider<PlatformRestrictions> platformRestrictionsProvider;
    private Provider<AppConfig2> appConfigProvider;
    private Provider<LicenseChecker> licenseCheckerProvider;

    /**
     * The inherited fields come first, through the base injector's setters, so the assignment of
     * fields declared in the base class stays in that class's injector. The service's own fields
     * are then assigned in the order listed.
     */
    @Override
    public final void injectMembers(SecureWifiIntentService instance) {
        // The base setter is named for shared prefs, and it receives the SettingsStore from
        // sharedPrefsProvider.
        BaseProductIntentService_MembersInjector.injectMoboSharedPrefs(instance, sharedPrefsProvider.get());
        BaseProductIntentService_MembersInjector.injectClientContext(instance, clientContextProvider.get());
        BaseProductIntentService_MembersInjector.injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
        // This is a second get() on the same provider used two lines above. With an unscoped
        // binding, eventTracker and the base field hold separate instances.
        injectEventTracker(instance, dataUsageDataSourceFactoryProvider.get());
        injectServiceConfig(instance, telephonyManagerProvider.get());
        injectWifiHelper(instance, captivePortalStateProvider.get());
        injectProductManagerFactory(instance, productManagerFactoryProvider.get());
        injectConnectivityHelper(instance, connectionPolicyProvider.get());
        injectEventDispatcher(instance, serviceManagerStateProvider.get());
        injectProxyServer(instance, foregroundAppHandlerProvider.get());
        injectProxyConfig(instance, networkMonitorProvider.get());
        injectNetworkInfoProvider(instance, networkInfoProviderProvider.get());
        // The field is named clientContextFactory, but it receives the PlatformRestrictions value,
        // not a client context.
        injectClientContextFactory(instance, platformRestrictionsProvider.get());
        injectAppConfig(instance, appConfigProvider.get());
        injectLicenseChecker(instance, licenseCheckerProvider.get());
    }

    /**
     * This setter and the ones below assign directly, with no null check, so a null from a
     * provider is stored as is.
     */
    public static void injectEventTracker(SecureWifiIntentService instance, DataUsageDataSourceFactory eventTracker) {
        instance.eventTracker = eventTracker;
    }

    public static void injectServiceConfig(SecureWifiIntentService instance, TelephonyManager2 serviceConfig) {
        instance.serviceConfig = serviceConfig;
    }

    public static void injectWifiHelper(SecureWifiIntentService instance, CaptivePortalState wifiHelper) {
        instance.wifiHelper = wifiHelper;
    }

    public static void injectProductManagerFactory(SecureWifiIntentService instance, ProductManagerFactory productManagerFactory) {
        instance.productManagerFactory = productManagerFactory;
    }

    public static void injectConnectivityHelper(SecureWifiIntentService instance, ConnectionPolicy connectivityHelper) {
        instance.connectivityHelper = connectivityHelper;
    }


    public static void injectEventDispatcher(SecureWifiIntentService instance, ServiceManagerState eventDispatcher) {
        instance.eventDispatcher = eventDispatcher;
    }

    public static void injectProxyServer(SecureWifiIntentService instance, ForegroundAppHandler proxyServer) {
        instance.proxyServer = proxyServer;
    }

    public static void injectProxyConfig(SecureWifiIntentService instance, NetworkMonitor proxyConfig) {
        instance.proxyConfig = proxyConfig;
    }

    public static void injectNetworkInfoProvider(SecureWifiIntentService instance, NetworkInfoProvider networkInfoProvider) {
        instance.networkInfoProvider = networkInfoProvider;
    }

    public static void injectClientContextFactory(SecureWifiIntentService instance, PlatformRestrictions clientContextFactory) {
        instance.clientContextFactory = clientContextFactory;
    }

    public static void injectAppConfig(SecureWifiIntentService instance, AppConfig2 appConfig) {
        instance.appConfig = appConfig;
    }

    public static void injectLicenseChecker(SecureWifiIntentService instance, LicenseChecker licenseChecker) {
        instance.licenseChecker = licenseChecker;
    }
}
