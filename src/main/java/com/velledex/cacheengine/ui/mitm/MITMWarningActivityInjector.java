/*
 * Dagger members injector for MITMWarningActivity covering its five injected fields. injectMembers
 * asks each provider for one value, in the order wifi monitor, settings, MITM policy, connection
 * policy and app config, and passes it to the matching static setter. The static setters also let
 * generated component code assign a single field on its own.
 */
package com.velledex.cacheengine.ui.mitm;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.common.app.AppConfig2;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MITMWarningActivityInjector implements MembersInjector<MITMWarningActivity> {
  private Provider<CaptivePortalState> wifiMonitorProvider;

  private Provider<SettingsStore> settingsProvider;

  private Provider<MitmBaseAction> mitmPolicyProvider;

  private Provider<ConnectionPolicy> connectionPolicyProvider;

  private Provider<AppConfig2> appConfigProvider;

  @Override public final void injectMembers(MITMWarningActivity instance) {
    injectWifiMonitor(instance, wifiMonitorProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectMitmPolicy(instance, mitmPolicyProvider.get());
    injectConnectionPolicy(instance, connectionPolicyProvider.get());
    injectAppConfig(instance, appConfigProvider.get());
  }

  /**
   * Each setter writes a field declared protected or package-private in the activity, which
   * compiles because this class is in the same package as the activity.
   */
  public static void injectWifiMonitor(MITMWarningActivity instance, CaptivePortalState wifiMonitor) {
    instance.wifiMonitor = wifiMonitor;
  }

  public static void injectSettings(MITMWarningActivity instance, SettingsStore settings) {
    instance.settings = settings;
  }

  public static void injectMitmPolicy(MITMWarningActivity instance, MitmBaseAction mitmPolicy) {
    instance.mitmPolicy = mitmPolicy;
  }

  public static void injectConnectionPolicy(MITMWarningActivity instance,
      ConnectionPolicy connectionPolicy) {
    instance.connectionPolicy = connectionPolicy;
  }

  public static void injectAppConfig(MITMWarningActivity instance, AppConfig2 appConfig) {
    instance.appConfig = appConfig;
  }
}
