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

/**
 * Dagger members injector. It fills all eleven injected HomeFragment fields from their providers.
 */
public final class HomeFragmentMembersInjector implements MembersInjector<HomeFragment> {
  private Provider<DataUsageDataSourceFactory> configHelperProvider;
  private Provider<SettingsHelper> settingsHelperProvider;
  private Provider<ObjectStoreManager> problemReporterProvider;
  private Provider<SettingsStore> preferencesProvider;
  private Provider<EventBus> trialManagerProvider;
  private Provider<FeatureManager> featureStatusProvider;
  private Provider<DataCompressionProxyManager> proxyManagerProvider;
  private Provider<CacheUsageTracker> dataSaverStatsProvider;
  private Provider<NetworkMonitor> proxyServerProvider;
  private Provider<TrialSurveyManager> trialTrackerProvider;
  private Provider<PrHelper> setupWizardHelperProvider;

  public HomeFragmentMembersInjector(
      Provider<DataUsageDataSourceFactory> configHelperProvider,
      Provider<SettingsHelper> settingsHelperProvider,
      Provider<ObjectStoreManager> problemReporterProvider,
      Provider<SettingsStore> preferencesProvider,
      Provider<EventBus> trialManagerProvider,
      Provider<FeatureManager> featureStatusProvider,
      Provider<DataCompressionProxyManager> proxyManagerProvider,
      Provider<CacheUsageTracker> dataSaverStatsProvider,
      Provider<NetworkMonitor> proxyServerProvider,
      Provider<TrialSurveyManager> trialTrackerProvider,
      Provider<PrHelper> setupWizardHelperProvider) {
    this.configHelperProvider = configHelperProvider;
    this.settingsHelperProvider = settingsHelperProvider;
    this.problemReporterProvider = problemReporterProvider;
    this.preferencesProvider = preferencesProvider;
    this.trialManagerProvider = trialManagerProvider;
    this.featureStatusProvider = featureStatusProvider;
    this.proxyManagerProvider = proxyManagerProvider;
    this.dataSaverStatsProvider = dataSaverStatsProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.trialTrackerProvider = trialTrackerProvider;
    this.setupWizardHelperProvider = setupWizardHelperProvider;
  }

  @Override
  public final void injectMembers(HomeFragment instance) {
    // Each field gets its own get() call per injection. Whether that returns a shared or a new
    // instance depends on the provider.
    instance.configHelper = this.configHelperProvider.get();
    instance.settingsHelper = this.settingsHelperProvider.get();
    instance.problemReporter = this.problemReporterProvider.get();
    instance.preferences = this.preferencesProvider.get();
    instance.trialManager = this.trialManagerProvider.get();
    instance.featureStatus = this.featureStatusProvider.get();
    instance.proxyManager = this.proxyManagerProvider.get();
    instance.dataSaverStats = this.dataSaverStatsProvider.get();
    instance.proxyServer = this.proxyServerProvider.get();
    instance.trialTracker = this.trialTrackerProvider.get();
    instance.setupWizardHelper = this.setupWizardHelperProvider.get();
  }

  /**
   * The static injectors set a single field directly, bypassing the providers. They make no null
   * checks, so any value passed is stored as given.
   */
  public static void injectConfigHelper(HomeFragment instance, DataUsageDataSourceFactory configHelper) {
    instance.configHelper = configHelper;
  }

  public static void injectSettingsHelper(HomeFragment instance, SettingsHelper settingsHelper) {
    instance.settingsHelper = settingsHelper;
  }

  public static void injectProblemReporter(HomeFragment instance, ObjectStoreManager problemReporter) {
    instance.problemReporter = problemReporter;
  }

  public static void injectPreferences(HomeFragment instance, SettingsStore preferences) {
    instance.preferences = preferences;
  }

  public static void injectTrialManager(HomeFragment instance, EventBus trialManager) {
    instance.trialManager = trialManager;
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

  public static void injectProxyServer(HomeFragment instance, NetworkMonitor proxyServer) {
    instance.proxyServer = proxyServer;
  }

  public static void injectTrialTracker(HomeFragment instance, TrialSurveyManager trialTracker) {
    instance.trialTracker = trialTracker;
  }

  public static void injectSetupWizardHelper(HomeFragment instance, PrHelper setupWizardHelper) {
    instance.setupWizardHelper = setupWizardHelper;
  }
}
