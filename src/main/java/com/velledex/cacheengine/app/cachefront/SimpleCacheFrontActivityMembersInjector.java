/*
 * Fills the nine injected fields of a SimpleCacheFrontActivity from Dagger providers. The
 * constructor only stores the providers. injectMembers casts the object it gets and assigns each
 * field from its provider's get, calling each provider once per injection. The static setters
 * assign one field each directly, with no provider. The activity reads these fields in onCreate
 * right after its component's inject call, for example clientContext for the layout id and
 * trialUtils for the view, so they must all be set by then.
 */
package com.velledex.cacheengine.app.cachefront;

import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cache.PrHelper;
import com.velledex.cache.TelephonyManager2;
import com.velledex.common.client.ClientContext;
import com.velledex.settings.DataListener;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleCacheFrontActivityMembersInjector implements MembersInjector {
  private Provider<SettingsStore> moboSharedPrefsProvider;

  private Provider<ServiceManagerState> serviceManagerStateProvider;

  private Provider<PlatformRestrictions> platformRestrictionsProvider;

  private Provider<ClientContext> clientContextProvider;

  /**
   * Supplies the FeatureManager that the connection test callback in the activity asks whether
   * data saver or Wi-Fi boost is on.
   */
  private Provider<FeatureManager> featureManagerProvider;

  private Provider<PrHelper> prHelperProvider;

  private Provider<TelephonyManager2> telephonyManagerProvider;

  private Provider<DataListener> gpsLocationProvider;

  private Provider<TrialSurveyManager> trialUtilsProvider;

  /**
   * Keeps the nine providers without calling them, so no dependency is resolved until
   * injectMembers runs.
   */
  public SimpleCacheFrontActivityMembersInjector(
      Provider<SettingsStore> moboSharedPrefsProvider,
      Provider<ServiceManagerState> serviceManagerStateProvider,
      Provider<PlatformRestrictions> platformRestrictionsProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<FeatureManager> featureManagerProvider,
      Provider<PrHelper> prHelperProvider,
      Provider<TelephonyManager2> telephonyManagerProvider,
      Provider<DataListener> gpsLocationProvider,
      Provider<TrialSurveyManager> trialUtilsProvider) {
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.serviceManagerStateProvider = serviceManagerStateProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
    this.clientContextProvider = clientContextProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.prHelperProvider = prHelperProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.gpsLocationProvider = gpsLocationProvider;
    this.trialUtilsProvider = trialUtilsProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // An object that is not a SimpleCacheFrontActivity makes this cast throw ClassCastException
    // before any field is set.
    SimpleCacheFrontActivity target = (SimpleCacheFrontActivity) instance;
    // Fields are assigned top to bottom, so a provider whose get throws leaves that field and the
    // ones after it unassigned; each injection calls get again and assigns whatever it returns
    // this time.
    target.moboSharedPrefs = moboSharedPrefsProvider.get();
    target.serviceManagerState = serviceManagerStateProvider.get();
    target.platformRestrictions = platformRestrictionsProvider.get();
    target.clientContext = clientContextProvider.get();
    target.featureManager = featureManagerProvider.get();
    target.prHelper = prHelperProvider.get();
    target.telephonyManager = telephonyManagerProvider.get();
    target.gpsLocation = gpsLocationProvider.get();
    target.trialUtils = trialUtilsProvider.get();
  }

  /**
   * Assigns one field directly, with no provider and no cast; the other static setters work the
   * same way for their own fields.
   */
  public static void setMoboSharedPrefs(
      SimpleCacheFrontActivity instance, SettingsStore moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  public static void setServiceManagerState(
      SimpleCacheFrontActivity instance, ServiceManagerState serviceManagerState) {
    instance.serviceManagerState = serviceManagerState;
  }

  public static void setPlatformRestrictions(
      SimpleCacheFrontActivity instance, PlatformRestrictions platformRestrictions) {
    instance.platformRestrictions = platformRestrictions;
  }

  public static void setClientContext(
      SimpleCacheFrontActivity instance, ClientContext clientContext) {
    instance.clientContext = clientContext;
  }

  public static void setFeatureManager(
      SimpleCacheFrontActivity instance, FeatureManager featureManager) {
    instance.featureManager = featureManager;
  }

  public static void setPrHelper(SimpleCacheFrontActivity instance, PrHelper prHelper) {
    instance.prHelper = prHelper;
  }

  public static void setTelephonyManager(
      SimpleCacheFrontActivity instance, TelephonyManager2 telephonyManager) {
    instance.telephonyManager = telephonyManager;
  }

  public static void setGpsLocation(SimpleCacheFrontActivity instance, DataListener gpsLocation) {
    instance.gpsLocation = gpsLocation;
  }

  public static void setTrialUtils(
      SimpleCacheFrontActivity instance, TrialSurveyManager trialUtils) {
    instance.trialUtils = trialUtils;
  }
}
