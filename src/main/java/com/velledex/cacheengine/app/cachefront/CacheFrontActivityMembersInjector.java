/*
 * Fills the injected fields of a CacheFrontActivity from six Dagger providers. The constructor
 * only stores the providers. injectMembers later casts the object it gets to CacheFrontActivity
 * and assigns each field from its provider's get, calling each provider once per injection. The
 * static setters assign one field each directly, with no provider involved.
 */
package com.velledex.cacheengine.app.cachefront;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.client.ClientContext;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CacheFrontActivityMembersInjector implements MembersInjector {
  private Provider<SettingsStore> moboSharedPrefsProvider;

  private Provider<ServiceManagerState> serviceManagerStateProvider;

  private Provider<PlatformRestrictions> platformRestrictionsProvider;

  private Provider<ClientContext> clientContextProvider;

  private Provider<ForegroundAppHandler> proxyPlatformProvider;

  private Provider<CacheManager> uiHelperProvider;

  /**
   * Keeps the providers without calling them, so nothing is resolved until injectMembers runs.
   */
  public CacheFrontActivityMembersInjector(
      Provider<SettingsStore> moboSharedPrefsProvider,
      Provider<ServiceManagerState> serviceManagerStateProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<ForegroundAppHandler> proxyPlatformProvider,
      Provider<CacheManager> uiHelperProvider) {
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.serviceManagerStateProvider = serviceManagerStateProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
    this.proxyPlatformProvider = proxyPlatformProvider;
    this.uiHelperProvider = uiHelperProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // An object that is not a CacheFrontActivity makes this cast throw ClassCastException before
    // any field is set.
    CacheFrontActivity target = (CacheFrontActivity) instance;
    // Fields are assigned top to bottom, so a provider whose get throws leaves that field and
    // every field after it unassigned.
    target.moboSharedPrefs = moboSharedPrefsProvider.get();
    target.serviceManagerState = serviceManagerStateProvider.get();
    target.platformRestrictions = platformRestrictionsProvider.get();
    target.clientContext = clientContextProvider.get();
    target.proxyPlatform = proxyPlatformProvider.get();
    target.uiHelper = uiHelperProvider.get();
  }

  /**
   * Assigns one field directly, with no provider and no cast; the other static setters work the
   * same way for their own fields.
   */
  public static void setMoboSharedPrefs(
      CacheFrontActivity instance, SettingsStore moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  public static void setServiceManagerState(
      CacheFrontActivity instance, ServiceManagerState serviceManagerState) {
    instance.serviceManagerState = serviceManagerState;
  }

  public static void setPlatformRestrictions(
      CacheFrontActivity instance, PlatformRestrictions platformRestrictions) {
    instance.platformRestrictions = platformRestrictions;
  }

  public static void setClientContext(CacheFrontActivity instance, ClientContext clientContext) {
    instance.clientContext = clientContext;
  }

  public static void setProxyPlatform(
      CacheFrontActivity instance, ForegroundAppHandler proxyPlatform) {
    instance.proxyPlatform = proxyPlatform;
  }

  public static void setUiHelper(CacheFrontActivity instance, CacheManager uiHelper) {
    instance.uiHelper = uiHelper;
  }
}
