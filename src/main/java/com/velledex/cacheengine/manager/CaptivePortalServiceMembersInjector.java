/*
 * Dagger members injector that fills a CaptivePortalCheckTaskService's fields from Provider
 * instances. injectMembers calls each of its eleven providers' get() once and assigns the result
 * to one field. The static methods each set one field directly from a given value, without
 * providers. Field names on the service differ from the provider names, for example
 * networkInfoProvider feeds portalSettings and wifiPauserProvider feeds sessionManager.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.SettingsStore;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CaptivePortalServiceMembersInjector implements MembersInjector<CaptivePortalCheckTaskService> {
  private Provider<ConnectionPolicy> networkInfoProvider;
  private Provider<SettingsStore> preferencesProvider;
  private Provider<NetworkInfoProvider> networkMonitorProvider;
  private Provider<DataUsageDataSourceFactory> globalSettingsProvider;
  private Provider<ServiceManagerState> serviceManagerProvider;
  private Provider<NetworkMonitor>proxyControllerProvider;
  private Provider<ForegroundAppHandler> proxySettingsProvider;
  private Provider<WifiPauser> wifiPauserProvider;
  private Provider<PlatformRestrictions> pauseStatusProvider;
  private Provider<CaptivePortalState> wifiManagerProvider;
  private Provider<ClientContext> deviceStateProvider;

  /**
   * Each call takes fresh values from the providers and overwrites the eleven fields.
   * captivePortalNotifier is not among them and is set only by injectCaptivePortalNotifier.
   */
  @Override
  public final void injectMembers(CaptivePortalCheckTaskService instance) {
    instance.portalSettings =
        networkInfoProvider.get();
    instance.featureFlags = preferencesProvider.get();
    instance.networkHelper = networkMonitorProvider.get();
    instance.networkStatus = globalSettingsProvider.get();
    instance.portalState = serviceManagerProvider.get();
    instance.proxyPolicy = proxyControllerProvider.get();
    instance.proxyRouter = proxySettingsProvider.get();
    instance.sessionManager = wifiPauserProvider.get();
    instance.loginChecker = pauseStatusProvider.get();
    instance.userProfile = wifiManagerProvider.get();
    instance.serviceConfig = deviceStateProvider.get();
  }

  public static void injectNetworkInfo(CaptivePortalCheckTaskService instance, ConnectionPolicy networkInfo) {
    instance.portalSettings = networkInfo;
  }

  public static void injectPreferences(CaptivePortalCheckTaskService instance, SettingsStore preferences) {
    instance.featureFlags = preferences;
  }

  public static void injectNetworkMonitor(CaptivePortalCheckTaskService instance, NetworkInfoProvider networkMonitor) {
    instance.networkHelper = networkMonitor;
  }

  public static void injectGlobalSettings(CaptivePortalCheckTaskService instance, DataUsageDataSourceFactory globalSettings) {
    instance.networkStatus = globalSettings;
  }

  public static void injectServiceManager(CaptivePortalCheckTaskService instance, ServiceManagerState serviceManager) {
    instance.portalState = serviceManager;
  }

  public static void injectProxyController(CaptivePortalCheckTaskService instance, NetworkMonitor proxyController) {
    instance.proxyPolicy = proxyController;
  }

  public static void injectProxySettings(CaptivePortalCheckTaskService instance, ForegroundAppHandler proxySettings) {
    instance.proxyRouter = proxySettings;
  }

  public static void injectWifiPauser(CaptivePortalCheckTaskService instance, WifiPauser wifiPauser) {
    instance.sessionManager = wifiPauser;
  }

  public static void injectPauseStatus(CaptivePortalCheckTaskService instance, PlatformRestrictions pauseStatus) {
    instance.loginChecker = pauseStatus;
  }

  public static void injectCaptivePortalState(CaptivePortalCheckTaskService instance, CaptivePortalState value) {
    instance.userProfile = value;
  }

  public static void injectDeviceState(CaptivePortalCheckTaskService instance, ClientContext value) {
    instance.serviceConfig = value;
  }

  /**
   * The only method here that assigns captivePortalNotifier.
   */
  public static void injectCaptivePortalNotifier(CaptivePortalCheckTaskService instance,
      com.velledex.cache.portal.CaptivePortalCallback value) {
    instance.captivePortalNotifier = value;
  }
}
