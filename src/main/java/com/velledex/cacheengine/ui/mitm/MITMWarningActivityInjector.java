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

  private Provider<ConnectionPolicy> networkMonitorProvider;

  private Provider<AppConfig2> eventTrackerProvider;

  /**
   * Fields are assigned in declaration order, and each assignment is independent of the others.
   */
  @Override public final void injectMembers(MITMWarningActivity instance) {
    injectWifiMonitor(instance, wifiMonitorProvider.get());
    injectSettings(instance, settingsProvider.get());
    injectMitmPolicy(instance, mitmPolicyProvider.get());
    injectNetworkMonitor(instance, networkMonitorProvider.get());
    injectEventTracker(instance, eventTrackerProvider.get());
  }

  /**
   * These setters are static so a component can assign one field directly without the providers.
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

  public static void injectNetworkMonitor(MITMWarningActivity instance,
      ConnectionPolicy networkMonitor) {
    instance.networkMonitor = networkMonitor;
  }

  public static void injectEventTracker(MITMWarningActivity instance, AppConfig2 eventTracker) {
    instance.eventTracker = eventTracker;
  }
}
