/*
 * Fills all injected fields of a SimpleWifiBoostActivity from eleven providers. injectMembers
 * first sets the base-class fields through SimpleBaseActivityMembersInjector in a fixed order,
 * then the four fields the subclass declares. The static helpers set one subclass field each from
 * a ready value, without a provider.
 */
package com.velledex.cacheengine.app.wifiboost;

import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.EventBus;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.app.SimpleBaseActivityMembersInjector;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.client.ClientContext;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.json.JsonParser;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WifiBoostActivityMembersInjector implements MembersInjector {
  private Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider;
  private Provider<ObjectStoreManager> objectStoreManagerProvider;
  private Provider<CacheUsageTracker> cacheUsageProvider;
  private Provider<NetworkMonitor> pathManagerProvider;

  /**
   * The provider's generic type, not its field name, shows what it supplies: setingsProvider
   * yields SettingsStore, baseConfigProvider EventBus, dataProvider JsonParser, appInfoProvider
   * ClientContext, storeProvider ServiceManagerState and managerProvider PlatformRestrictions.
   */
  private Provider<SettingsStore> setingsProvider;
  private Provider<EventBus> baseConfigProvider;
  private Provider<FeatureManager> featureManagerProvider;
  private Provider<JsonParser> dataProvider;
  private Provider<ClientContext> appInfoProvider;
  private Provider<ServiceManagerState> storeProvider;
  private Provider<PlatformRestrictions> managerProvider;

  public WifiBoostActivityMembersInjector(Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider, Provider<ObjectStoreManager> objectStoreManagerProvider, Provider<CacheUsageTracker> cacheUsageProvider, Provider<NetworkMonitor> pathManagerProvider, Provider<SettingsStore> setingsProvider, Provider<EventBus> baseConfigProvider, Provider<FeatureManager> featureManagerProvider, Provider<JsonParser> dataProvider, Provider<ClientContext> appInfoProvider, Provider<ServiceManagerState> storeProvider, Provider<PlatformRestrictions> managerProvider) {
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
    this.objectStoreManagerProvider = objectStoreManagerProvider;
    this.cacheUsageProvider = cacheUsageProvider;
    this.pathManagerProvider = pathManagerProvider;
    this.setingsProvider = setingsProvider;
    this.baseConfigProvider = baseConfigProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.dataProvider = dataProvider;
    this.appInfoProvider = appInfoProvider;
    this.storeProvider = storeProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public final void injectMembers(Object obj) {
    // A ClassCastException is thrown if anything other than a SimpleWifiBoostActivity is passed.
    SimpleWifiBoostActivity simpleWifiBoostActivity = (SimpleWifiBoostActivity) obj;
    // Base-class fields are set first; the settings store goes into the base field named
    // moboSharedPrefs.
    SimpleBaseActivityMembersInjector.injectMoboSharedPrefs(simpleWifiBoostActivity, setingsProvider.get());
    SimpleBaseActivityMembersInjector.injectEventBus(simpleWifiBoostActivity, baseConfigProvider.get());
    // Data source factory, object store manager and cache usage go into the base fields here and
    // into the subclass fields below, with a separate get() call each time, so the two copies are
    // the same object only if the provider hands out one instance.
    SimpleBaseActivityMembersInjector.injectDataUsageDataSourceFactory(simpleWifiBoostActivity, dataUsageDataSourceFactoryProvider.get());
    SimpleBaseActivityMembersInjector.injectObjectStoreManager(simpleWifiBoostActivity, objectStoreManagerProvider.get());
    SimpleBaseActivityMembersInjector.injectCacheUsage(simpleWifiBoostActivity, cacheUsageProvider.get());
    SimpleBaseActivityMembersInjector.injectFeatureManager(simpleWifiBoostActivity, featureManagerProvider.get());
    SimpleBaseActivityMembersInjector.injectJsonParser(simpleWifiBoostActivity, dataProvider.get());
    SimpleBaseActivityMembersInjector.injectClientContext(simpleWifiBoostActivity, appInfoProvider.get());
    SimpleBaseActivityMembersInjector.injectServiceManagerState(simpleWifiBoostActivity, storeProvider.get());
    SimpleBaseActivityMembersInjector.injectPlatformRestrictions(simpleWifiBoostActivity, managerProvider.get());
    // The subclass declares its own fields with these names, so they are filled separately from
    // the base-class ones above.
    simpleWifiBoostActivity.dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
    simpleWifiBoostActivity.objectStoreManager = objectStoreManagerProvider.get();
    simpleWifiBoostActivity.cacheUsage = cacheUsageProvider.get();
    // pathManager exists only in the subclass; the activity hands it to the Wi-Fi boost validator.
    simpleWifiBoostActivity.pathManager = pathManagerProvider.get();
  }

  /**
   * Each static helper sets a single subclass field and leaves every other field untouched.
   */
  public static void injectDataUsageDataSourceFactory(SimpleWifiBoostActivity instance, DataUsageDataSourceFactory dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }

  public static void injectObjectStoreManager(SimpleWifiBoostActivity instance, ObjectStoreManager objectStoreManager) {
    instance.objectStoreManager = objectStoreManager;
  }

  public static void injectCacheUsage(SimpleWifiBoostActivity instance, CacheUsageTracker cacheUsage) {
    instance.cacheUsage = cacheUsage;
  }

  public static void injectPathManager(SimpleWifiBoostActivity instance, NetworkMonitor pathManager) {
    instance.pathManager = pathManager;
  }
}
