package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.common.app.AppConfig2;
import com.velledex.common.client.ClientContext;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.SettingsStore;

/**
 * Assigns the fields directly, so UnsecuredWifiNetworkActivity must keep them non-private.
 */
public final class UnsecuredWifiNetworkActivity_MembersInjector {

  public static void injectMembers(UnsecuredWifiNetworkActivity instance, ClientContext clientContext,
      SettingsStore subscriptionManager, NetworkInfoProvider connectionMonitor,
      CaptivePortalState connectionInfo, ConnectionPolicy networkManager,
      AppConfig2 appConfig) {
    instance.clientContext = clientContext;
    instance.subscriptionManager = subscriptionManager;
    instance.connectionMonitor = connectionMonitor;
    instance.connectionInfo = connectionInfo;
    instance.networkManager = networkManager;
    instance.appConfig = appConfig;
  }
}
