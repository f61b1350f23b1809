/*
 * Fills three fields of a DoNotWarnListActivity from Dagger providers. create wraps the three
 * providers in an injector. Each call to injectMembers then calls get() on every provider and
 * passes the value to a static setter that assigns the activity's field directly. The setters are
 * public and static, so other generated code can set one field without holding the whole provider
 * set.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.cache.CaptivePortalState;
import com.velledex.common.app.AppConfig2;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DoNotWarnListActivity_MembersInjector
    implements MembersInjector<DoNotWarnListActivity> {
  /**
   * Providers are stored, not their values, so each injectMembers call asks the provider again
   * instead of reusing an earlier result.
   */
  private Provider<CaptivePortalState> doNotWarnStoreProvider;
  private Provider<SettingsStore> sharedPrefsProvider;
  private Provider<AppConfig2> appConfigProvider;

  public DoNotWarnListActivity_MembersInjector(
      Provider<CaptivePortalState> doNotWarnStoreProvider,
      Provider<SettingsStore> sharedPrefsProvider,
      Provider<AppConfig2> appConfigProvider) {
    this.doNotWarnStoreProvider = doNotWarnStoreProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.appConfigProvider = appConfigProvider;
  }

  /**
   * This is a factory equivalent to the constructor; the argument order must match the
   * constructor's store, settings, config order, since all three are distinct types only by
   * generics.
   */
  public static MembersInjector<DoNotWarnListActivity> create(
      Provider<CaptivePortalState> doNotWarnStoreProvider,
      Provider<SettingsStore> sharedPrefsProvider,
      Provider<AppConfig2> appConfigProvider) {
    return new DoNotWarnListActivity_MembersInjector(
        doNotWarnStoreProvider, sharedPrefsProvider, appConfigProvider);
  }


  public static void injectDoNotWarnStore(
      DoNotWarnListActivity instance,
      CaptivePortalState doNotWarnStore) {
    instance.doNotWarnStore = doNotWarnStore;
  }

  public static void injectSharedPrefs(
      DoNotWarnListActivity instance,
      SettingsStore sharedPrefs) {
    instance.sharedPrefs = sharedPrefs;
  }

  public static void injectAppConfig(
      DoNotWarnListActivity instance,
      AppConfig2 appConfig) {
    instance.appConfig = appConfig;
  }

  /**
   * The setters run in declaration order: store, then settings, then config. A provider that
   * throws stops injection partway, leaving the later fields unset.
   */
  @Override
  public void injectMembers(DoNotWarnListActivity instance) {
    injectDoNotWarnStore(instance, doNotWarnStoreProvider.get());
    injectSharedPrefs(instance, sharedPrefsProvider.get());
    injectAppConfig(instance, appConfigProvider.get());
  }
}
