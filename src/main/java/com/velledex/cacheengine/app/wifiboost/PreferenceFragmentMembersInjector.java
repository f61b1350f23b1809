/*
 * Fills the settings and toaster fields of a SimpleWifiBoostPreferenceFragment, either together
 * from two providers through injectMembers or one at a time through the static helpers, which take
 * a ready value.
 */
package com.velledex.cacheengine.app.wifiboost;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PreferenceFragmentMembersInjector implements MembersInjector {
  private Provider<SettingsStore> settingsProvider;
  private Provider<CacheManager> toasterProvider;

  public PreferenceFragmentMembersInjector(Provider<SettingsStore> settingsProvider, Provider<CacheManager> toasterProvider) {
    this.settingsProvider = settingsProvider;
    this.toasterProvider = toasterProvider;
  }

  @Override
  public final void injectMembers(Object obj) {
    // Any object that is not a SimpleWifiBoostPreferenceFragment fails here with a
    // ClassCastException; each provider is asked for a value once per injected instance.
    SimpleWifiBoostPreferenceFragment fragment = (SimpleWifiBoostPreferenceFragment) obj;
    fragment.settings = settingsProvider.get();
    fragment.toaster = toasterProvider.get();
  }

  public static void injectSettings(SimpleWifiBoostPreferenceFragment instance, SettingsStore settings) {
    instance.settings = settings;
  }

  public static void injectToaster(SimpleWifiBoostPreferenceFragment instance, CacheManager toaster) {
    instance.toaster = toaster;
  }
}
