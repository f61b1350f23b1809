package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.client.ClientContext;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;

/**
 * Assigns the fields directly, so SecureWifiSettings must keep them non-private.
 */
public final class SecureWifiSettings_MembersInjector {

  public static void injectMembers(SecureWifiSettings instance, SettingsStore preferences,
      NetworkInfoProvider networkMonitor, NetworkInfo2 wifiInfo, ServiceManagerState eventNotifier,
      ClientContext activityProvider) {
    instance.preferences = preferences;
    instance.networkMonitor = networkMonitor;
    instance.wifiInfo = wifiInfo;
    instance.eventNotifier = eventNotifier;
    instance.activityProvider = activityProvider;
  }

  public static void injectProductManagerFactory(SecureWifiSettings instance,
      ProductManagerFactory productManagerFactory) {
    instance.productManagerFactory = productManagerFactory;
  }
}
