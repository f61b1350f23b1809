/*
 * Fills every @Inject field of HomeFragment from a matching Provider. The constructor stores
 * eleven providers, and injectMembers calls get() on each one per call, so whether instances are
 * shared across fragments depends on each provider's binding. The static inject methods set one
 * field from a value already in hand, with no provider involved. Sharing the fragment's package
 * gives it access to the package-private fields as well as the protected and public ones.
 */
package com.velledex.cacheengine.app.cachefront;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.SettingsHelper;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HomeFragmentMembersInjector implements MembersInjector<HomeFragment> {
  /**
   * One provider per injected field, each kept for the injector's lifetime and only read by
   * injectMembers.
   */
  private Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider;
  private Provider<SettingsHelper> settingsHelperProvider;
  private Provider<ObjectStoreManager> objectStoreManagerProvider;
  private Provider<SettingsStore> preferencesProvider;
  private Provider<EventBus> eventBusProvider;
  private Provider<FeatureManager> featureStatusProvider;
  private Provider<DataCompressionProxyManager> proxyManagerProvider;
  private Provider<CacheUsageTracker> dataSaverStatsProvider;
  private Provider<NetworkMonitor> networkMonitorProvider;
  private Provider<TrialSurveyManager> trialTrackerProvider;
  private Provider<PrHelper> prHelperProvider;

  /**
   * Only stores the providers; no get() call happens until injectMembers runs.
   */
  public HomeFragmentMembersInjector(
      Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider,
      Provider<SettingsHelper> settingsHelperProvider,
      Provider<ObjectStoreManager> objectStoreManagerProvider,
      Provider<SettingsStore> preferencesProvider,
      Provider<EventBus> eventBusProvider,
      Provider<FeatureManager> featureStatusProvider,
      Provider<DataCompressionProxyManager> proxyManagerProvider,
      Provider<CacheUsageTracker> dataSaverStatsProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<TrialSurveyManager> trialTrackerProvider,
      Provider<PrHelper> prHelperProvider) {
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
    this.settingsHelperProvider = settingsHelperProvider;
    this.objectStoreManagerProvider = objectStoreManagerProvider;
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.featureStatusProvider = featureStatusProvider;
    this.proxyManagerProvider = proxyManagerProvider;
    this.dataSaverStatsProvider = dataSaverStatsProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.trialTrackerProvider = trialTrackerProvider;
    this.prHelperProvider = prHelperProvider;
  }

  @Override
  public final void injectMembers(HomeFragment instance) {
    instance.dataUsageDataSourceFactory = this.dataUsageDataSourceFactoryProvider.get();
    instance.settingsHelper = this.settingsHelperProvider.get();
    instance.objectStoreManager = this.objectStoreManagerProvider.get();
    instance.preferences = this.preferencesProvider.get();
    instance.eventBus = this.eventBusProvider.get();
    instance.featureStatus = this.featureStatusProvider.get();
    instance.proxyManager = this.proxyManagerProvider.get();
    instance.dataSaverStats = this.dataSaverStatsProvider.get();
    instance.networkMonitor = this.networkMonitorProvider.get();
    instance.trialTracker = this.trialTrackerProvider.get();
    instance.prHelper = this.prHelperProvider.get();
  }

  /**
   * Writes the single field directly, bypassing any provider; each inject method below does the
   * same for its own field.
   */
  public static void injectDataUsageDataSourceFactory(HomeFragment instance, DataUsageDataSourceFactory dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }

  public static void injectSettingsHelper(HomeFragment instance, SettingsHelper settingsHelper) {
    instance.settingsHelper = settingsHelper;
  }

  public static void injectObjectStoreManager(HomeFragment instance, ObjectStoreManager objectStoreManager) {
    instance.objectStoreManager = objectStoreManager;
  }

  public static void injectPreferences(HomeFragment instance, SettingsStore preferences) {
    instance.preferences = preferences;
  }

  public static void injectEventBus(HomeFragment instance, EventBus eventBus) {
    instance.eventBus = eventBus;
  }

  public static void injectFeatureStatus(HomeFragment instance, FeatureManager featureStatus) {
    instance.featureStatus = featureStatus;
  }

  public static void injectProxyManager(HomeFragment instance, DataCompressionProxyManager proxyManager) {
    instance.proxyManager = proxyManager;
  }

  public static void injectDataSaverStats(HomeFragment instance, CacheUsageTracker dataSaverStats) {
    instance.dataSaverStats = dataSaverStats;
  }

  public static void injectNetworkMonitor(HomeFragment instance, NetworkMonitor networkMonitor) {
    instance.networkMonitor = networkMonitor;
  }

  public static void injectTrialTracker(HomeFragment instance, TrialSurveyManager trialTracker) {
    instance.trialTracker = trialTracker;
  }

  public static void injectPrHelper(HomeFragment instance, PrHelper prHelper) {
    instance.prHelper = prHelper;
  }
}
