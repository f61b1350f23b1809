package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.FeatureSetBundle;
import com.velledex.MobolizeBase;
import com.velledex.account.AccountDataSource;
import com.velledex.cacheengine.manager.ActivationHandler;
import com.velledex.cacheengine.manager.ResponseEventHandlerFactory;
import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.BaseVpnCacheService_MembersInjector;
import com.velledex.util.ServiceWaitLock;
import com.velledex.cache.AccountCacheManager;
import com.velledex.cache.CacheAllocator;
import com.velledex.cache.CacheService;
import com.velledex.cache.CacheSizeHelper;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.AccountManagerImpl;
import com.velledex.cacheengine.manager.DataCompressionProxyStarter;
import com.velledex.cacheengine.manager.DcpLauncher;
import com.velledex.cacheengine.manager.SharedPreferencesStoreListener;
import com.velledex.proxyserver.ProxyService;
import com.velledex.settings.AppPreferences;
import com.velledex.settings.storage.CacheDirectoryReader;
import com.velledex.cacheengine.manager.AutoReenabler;
import com.velledex.cacheengine.manager.AutoSecureController;
import com.velledex.cacheengine.manager.CacheCleaner;
import com.velledex.cacheengine.manager.CacheDirectoryCleaner;
import com.velledex.cacheengine.manager.DefaultProxyController;
import com.velledex.cacheengine.manager.ProxyController;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ScreenReceiver_ActivityRecognitionReceiver_MembersInjector;
import com.velledex.cacheengine.manager.ServiceManagerIntentService_MembersInjector;
import com.velledex.cacheengine.manager.ServiceManager_MembersInjector;
import com.velledex.cacheengine.manager.VpnPauseController;
import com.velledex.cacheengine.manager.VpnPausingStateManager;
import com.velledex.cacheengine.manager.WifiPauser;
import com.velledex.cacheengine.manager.WifiSessionPauser;
import com.velledex.cacheengine.manager.tasks.CleanupTask;
import com.velledex.proxy.ProxyBitrateStore;
import com.velledex.proxyserver.ProcReader;
import com.velledex.proxyserver.ProxyServerController;
import com.velledex.proxyserver.ProxyServerControllerImpl;
import com.velledex.settings.UserSettings;
import com.velledex.util.OverlayNotifierFactory;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.BaseProductIntentService_MembersInjector;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.billing.ui.BokuBillingWebViewActivity;
import com.velledex.billing.ui.SecureWifiBokuBillingWebViewActivity;
import com.velledex.cache.BandwidthEstimator;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.CacheUsageStore;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.ServerQuotaManager;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.cacheengine.firebase.FirebaseInstanceIdServiceInjector;
import com.velledex.cacheengine.firebase.FirebaseMessagingServiceInjector;
import com.velledex.cacheengine.firebase.MobolizeFirebaseInstanceIDService;
import com.velledex.cacheengine.firebase.MobolizeFirebaseMessagingService;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.CacheManagerAPI;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.CaptivePortalServiceMembersInjector;
import com.velledex.cacheengine.manager.ConnectionDetailsManager;
import com.velledex.cacheengine.manager.EventNotificationManagerProvider;
import com.velledex.cacheengine.manager.EventNotificationRegistry;
import com.velledex.cacheengine.manager.ManagerHelper;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.PlatformRestrictionsPolicy;
import com.velledex.cacheengine.manager.PreferencesStoreListener;
import com.velledex.cacheengine.manager.ProxyServiceManager;
import com.velledex.cacheengine.manager.ProxyServiceManagerAPI;
import com.velledex.cacheengine.manager.ProxyStatsRecorder;
import com.velledex.cacheengine.manager.ProxyWorkerManager;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ScreenReceiver_MembersInjector;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.manager.SsidStore;
import com.velledex.cacheengine.manager.WifiPrivacyManager;
import com.velledex.cacheengine.manager.WifiPrivacyManagerFactory;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity_MembersInjector;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService_MembersInjector;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings_MembersInjector;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity_MembersInjector;
import com.velledex.cacheengine.manager.LicenseChecker;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivityInjector;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivityMembersInjector;
import com.velledex.common.app.AppConfig2;
import com.velledex.cacheengine.settings.StatsPeriodBase;
import com.velledex.cacheengine.settings.StatsPeriodBase_MembersInjector;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.app.SimpleBaseActivityMembersInjector;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivityMembersInjector;
import com.velledex.cacheengine.app.securewifi.SecureWifiActivityMembersInjector;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.app.wifiboost.WifiBoostActivityMembersInjector;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivityMembersInjector;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragmentMembersInjector;
import com.velledex.cacheengine.app.safeweb.SafeWebPreferenceFragmentInjector;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.wifiboost.PreferenceFragmentMembersInjector;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragment;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity_MembersInjector;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.preference.VersionDialogPreferenceInjector;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.HelpActivity_MembersInjector;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.storage.datasource.CacheUsageDataSourceFactory;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactory;
import com.velledex.connector.ConnectionTracker;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.json.JsonParser;
import com.velledex.managementconsole.ConnectivityMonitor;
import com.velledex.managementconsole.IoIntervals;
import com.velledex.managementconsole.PayloadSerializer;
import com.velledex.cacheengine.manager.CacheEngineController;
import com.velledex.cacheengine.manager.DevicePlatformImpl;
import com.velledex.cacheengine.manager.EngineStarterImpl;
import com.velledex.cacheengine.settings.CacheSettingsFragment;
import com.velledex.cacheengine.settings.CacheSettingsFragment_MembersInjector;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.DebugActivity_MembersInjector;
import com.velledex.cacheengine.settings.CacheStatsDialog;
import com.velledex.cacheengine.settings.CacheStatsDialog_MembersInjector;
import java.util.Random;
import com.velledex.managementconsole.MmcClient;
import com.velledex.managementconsole.Scheduler;
import com.velledex.proxy.RestrictNetworkFilter;
import com.velledex.proxy.UidResolver;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.DataCompressionProxy;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;
import com.velledex.proxyserver.DataCompressionProxyTestResults;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.proxyserver.ProxyWorker;
import com.velledex.service.ConnectionChangeEventSource;
import com.velledex.settings.Clock;
import com.velledex.settings.DataListener;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.support.APISharedPreferencesStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.NotificationScheduler;
import com.velledex.support.ValidatingPreferenceStore;
import com.velledex.support.files.FileAccessor;
import com.velledex.user.activity.UserActivityDetector;
import com.velledex.user.activity.UserActivityHandler;
import com.velledex.util.CacheManagerBinding;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.NotificationPublisher;
import com.velledex.util.StartServiceJob;
import com.velledex.util.StartServiceJob_MembersInjector;
import com.velledex.util.pair.DirectoryReaderFactory;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * The component, written by hand (no annotation processor runs in this build). Each binding is
 * built from CacheEngineModule's provider methods, the cacheengine Factory classes or a class's
 * @Inject constructor; @Singleton bindings are scoped with DoubleCheck, so every injected target
 * and provision method shares one instance. Injection goes through the MembersInjector classes.
 */
public final class CacheEngineComponentImpl implements CacheEngineComponent
{
  final Provider<Context> contextProvider;
  final Provider<ClientContext> clientContextProvider;
  final Provider<SharedPreferences> rawPreferencesProvider;
  final Provider<APISharedPreferencesStore> rawPreferencesStoreProvider;
  final Provider<PropertyBuilder> propertyBuilderProvider;
  final Provider<MobolizeSharedPreferencesStore> mobolizeSharedPreferencesStoreProvider;
  final Provider<SharedPreferences> sharedPreferencesProvider;
  final Provider<APISharedPreferencesStore> sharedPreferencesStoreProvider;
  final Provider<ValidatingPreferenceStore> validatingPreferenceStoreProvider;
  final Provider<SettingsStore> settingsStoreProvider;
  final Provider<EventBus> eventBusProvider;
  final Provider<Clock> clockProvider;
  final Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;
  final Provider<CacheEngineContext> cacheEngineContextProvider;
  final Provider<NetworkInfoProvider> networkInfoProviderProvider;
  final Provider<ConnectivityMonitor> connectivityMonitorProvider;
  final Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider;
  final Provider<CacheUsageDataSourceFactory> cacheUsageDataSourceFactoryProvider;
  final Provider<DomainBlacklistDataSourceFactory> domainBlacklistDataSourceFactoryProvider;
  final Provider<com.velledex.common.storage.datasource.SettingsHelper> settingsHelperProvider;
  final Provider<ObjectStoreManager> objectStoreManagerProvider;
  final Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;
  final Provider<ConnectionPolicy> connectionPolicyProvider;
  final Provider<UidResolver> uidResolverProvider;
  final Provider<JsonParser> jsonParserProvider;
  final Provider<PrHelper> prHelperProvider;
  final Provider<TelephonyManager2> telephonyManagerProvider;
  final Provider<SsidStore> ssidStoreProvider;
  final Provider<CaptivePortalState> captivePortalStateProvider;
  final Provider<PlatformRestrictions> platformRestrictionsProvider;
  final Provider<PauseListener> pauseListenerProvider;
  final Provider<DomainBlacklist> domainBlacklistProvider;
  final Provider<DomainBlacklistUpdater> domainBlacklistUpdaterProvider;
  final Provider<DirectoryReaderFactory> directoryReaderFactoryProvider;
  final Provider<CacheUsageTracker> cacheUsageTrackerProvider;
  final Provider<ServerQuotaManager> serverQuotaManagerProvider;
  final Provider<IoIntervals> ioIntervalsProvider;
  final Provider<Scheduler> schedulerProvider;
  final Provider<MitmBaseAction> mitmBaseActionProvider;
  final Provider<DataListener> dataListenerProvider;
  final Provider<UserActivityDetector> userActivityDetectorProvider;
  final Provider<NotificationScheduler> notificationSchedulerProvider;
  final Provider<TrialSurveyManager> trialSurveyManagerProvider;
  final Provider<FeatureSetBundle> featureSetBundleProvider;
  final Provider<EventNotificationRegistry> eventNotificationRegistryProvider;
  final Provider<NetworkMonitor> networkMonitorProvider;
  final Provider<ProxyWorker> proxyWorkerProvider;
  final Provider<ProxyServiceManagerAPI> proxyServiceManagerProvider;
  final Provider<ProxyWorkerManager> proxyWorkerManagerProvider;
  final Provider<DataCompressionProxyTestResults> dataCompressionProxyTestResultsProvider;
  final Provider<ConnectionChangeEventSource> connectionChangeEventSourceProvider;
  final Provider<FileAccessor> fileAccessorProvider;
  final Provider<RestrictNetworkFilter> restrictNetworkFilterProvider;
  final Provider<SharedPreferences.OnSharedPreferenceChangeListener> preferenceListenerProvider;
  final Provider<MobolizeBase> mobolizeBaseProvider;
  final Provider<PolicyRegistry> policyRegistryProvider;
  final Provider<FeatureManager> featureManagerProvider;
  final Provider<MmcClient> mmcClientProvider;
  final Provider<CacheEngineController> cacheEngineControllerProvider;
  final Provider<AccountDataSource> accountDataSourceProvider;
  final Provider<NetworkInfo2> networkInfo2Provider;
  final Provider<ProxyBitrateStore> proxyBitrateStoreProvider;
  final Provider<CacheUsageStore> cacheUsageStoreProvider;
  final Provider<BandwidthEstimator> bandwidthEstimatorProvider;
  final Provider<ProcReader> procReaderProvider;
  final Provider<UserSettings> userSettingsProvider;
  final Provider<ProxyServerController> proxyServerControllerProvider;
  final Provider<WifiPrivacyManager> wifiPrivacyManagerProvider;
  final Provider<DataCompressionProxyNotificationState> dataCompressionProxyNotificationStateProvider;
  final Provider<DataCompressionProxy> dataCompressionProxyProvider;
  final Provider<ForegroundAppHandler> foregroundAppHandlerProvider;
  final Provider<ProxyController> proxyControllerProvider;
  final Provider<WifiPauser> wifiPauserProvider;
  final Provider<CacheCleaner> cacheCleanerProvider;
  final Provider<CacheManager> cacheManagerProvider;
  final Provider<AutoSecureController> autoSecureControllerProvider;
  final Provider<VpnPauseController> pauseControllerProvider;
  final Provider<ServiceManagerState> serviceManagerStateProvider;
  final Provider<AutoReenabler> autoReenablerProvider;
  final Provider<PreferencesStoreListener> preferencesStoreListenerProvider;
  final Provider<AccountManager> accountManagerProvider;
  final Provider<CacheAllocator> cacheAllocatorProvider;
  final Provider<CacheService> cacheServiceProvider;
  final Provider<DataCompressionProxyStarter> dataCompressionProxyStarterProvider;
  final Provider<DcpLauncher> dcpLauncherProvider;
  final Provider<CacheSettingsService> cacheSettingsServiceProvider;
  final Provider<SharedPreferencesStoreListener> sharedPreferencesStoreListenerProvider;
  final Provider<TrafficStatsRecorder> trafficStatsRecorderProvider;
  final Provider<ServiceWaitLock> serviceWaitLockProvider;
  final Provider<ResponseEventHandlerFactory> responseEventHandlerFactoryProvider;
  final Provider<AppConfig2> appConfigProvider;
  final Provider<LicenseChecker> licenseCheckerProvider;
  final Provider<com.velledex.cache.portal.CaptivePortalCallback> captivePortalCallbackProvider;
  final java.util.function.Function<Context, com.velledex.common.billing.ProductManagerFactory> productManagerFactoryOn;
  final Provider<com.velledex.common.billing.ProductManagerFactory> productManagerFactoryProvider;

  private final CacheEngineModule module;

  public CacheEngineComponentImpl(Context context, CacheEngineModule module,
      ClientContext clientContext)
  {
    this.module = module;
    contextProvider = InstanceFactory.create(context);
    clientContextProvider = InstanceFactory.create(clientContext);
    rawPreferencesProvider = InstanceFactory.create(module.preferences);
    rawPreferencesStoreProvider = singleton(
        () -> CacheEngineModule.provideRawSharedPreferencesStore(rawPreferencesProvider.get()));
    propertyBuilderProvider = singleton(CacheEngineModule::providesMobolizePreferenceDefaults);
    mobolizeSharedPreferencesStoreProvider = () -> new MobolizeSharedPreferencesStore(
        rawPreferencesStoreProvider.get(), propertyBuilderProvider.get());
    sharedPreferencesProvider = singleton(() -> CacheEngineModule.provideSharedPreferences(
        mobolizeSharedPreferencesStoreProvider.get()));
    sharedPreferencesStoreProvider = singleton(() -> CacheEngineModule.provideSharedPreferenceStore(
        mobolizeSharedPreferencesStoreProvider.get()));
    validatingPreferenceStoreProvider = singleton(
        () -> CacheEngineModule.providePreferenceValidator(propertyBuilderProvider.get()));
    settingsStoreProvider = singleton(() -> CacheEngineModule.provideMobolizeSharedPrefsApi(
        sharedPreferencesStoreProvider.get(), propertyBuilderProvider.get(),
        validatingPreferenceStoreProvider.get()));
    eventBusProvider = singleton(EventBusFactory.create(module));
    clockProvider = singleton(CacheEngineModule::provideClock);
    dataCompressionProxyManagerProvider =
        singleton(CacheEngineModule::provideDataCompressionProxyManager);
    cacheEngineContextProvider = singleton(() -> CacheEngineModule.provideCacheEngineContext(
        dataCompressionProxyManagerProvider.get()));
    // One CacheEngineContext serves both types, so the network seen is the same everywhere.
    networkInfoProviderProvider = cacheEngineContextProvider::get;
    connectivityMonitorProvider = singleton(CacheEngineModule::provideMmcContext);
    dataUsageDataSourceFactoryProvider = singleton(
        () -> CacheEngineModule.provideDataUsageDataSourceFactory(contextProvider.get(),
            clockProvider.get(), settingsStoreProvider.get(), clientContextProvider.get()));
    cacheUsageDataSourceFactoryProvider = singleton(
        () -> CacheEngineModule.provideCacheUsageDataSourceFactory(contextProvider.get(),
            clientContextProvider.get()));
    domainBlacklistDataSourceFactoryProvider = singleton(
        () -> CacheEngineModule.provideDomainBlacklistDataSourceFactory(contextProvider.get(),
            clientContextProvider.get()));
    // The home screen's sites-blocked count reads the blacklist database's blocked_site table.
    settingsHelperProvider = singleton(() -> new com.velledex.common.storage.datasource.SettingsHelper(
        new com.velledex.common.storage.datasource.DatabaseFactory(contextProvider.get(),
            new com.velledex.common.storage.datasource.schema.DomainBlacklistSchemaFactory(),
            clientContextProvider.get())));
    objectStoreManagerProvider = singleton(() -> {
      ObjectStoreManager store = CacheEngineModule.provideObjectStoreManagerAPI();
      store.open(contextProvider.get());
      return store;
    });
    connectionDetailsManagerProvider =
        singleton(() -> new ConnectionDetailsManager(contextProvider.get()));
    connectionPolicyProvider = singleton(ConnectionPolicyFactory.create(module,
        connectionDetailsManagerProvider));
    uidResolverProvider = singleton(
        () -> CacheEngineModule.provideApplicationNameToUidResolver(contextProvider.get()));
    jsonParserProvider = singleton(CacheEngineModule::providesJsonParser);
    prHelperProvider = singleton(PrHelperFactory.create(module, contextProvider));
    telephonyManagerProvider = singleton(() -> new TelephonyManager2(contextProvider.get()));
    ssidStoreProvider = singleton(
        () -> CacheEngineModule.provideSsidPreferences(dataUsageDataSourceFactoryProvider.get()));
    captivePortalStateProvider = singleton(() -> CacheEngineModule.provideSSIDPreferences(
        contextProvider.get(), ssidStoreProvider.get(), settingsStoreProvider.get()));
    Provider<PlatformRestrictionsPolicy> policyProvider =
        singleton(PlatformRestrictionsPolicy::new);
    platformRestrictionsProvider =
        singleton(() -> CacheEngineModule.providePlatformRestrictions(policyProvider.get()));
    // The engine controller needs the pause listener's graph, and the listener starts the
    // controller: the cycle goes through a delegate, set once the controller's binding exists.
    DelegateFactory<CacheEngineController> engineControllerDelegate = new DelegateFactory<>();
    pauseListenerProvider =
        singleton(() -> CacheEngineModule.provideClientController(
            new ClientController(engineControllerDelegate)));
    domainBlacklistProvider = singleton(() -> CacheEngineModule.provideDomainBlacklist(
        domainBlacklistDataSourceFactoryProvider.get(), settingsStoreProvider.get()));
    domainBlacklistUpdaterProvider = singleton(() -> CacheEngineModule.provideDomainBlacklistUpdater(
        new DomainBlacklistUpdater(domainBlacklistDataSourceFactoryProvider.get())));
    directoryReaderFactoryProvider = singleton(() -> CacheEngineModule.provideDirectoryReaderFactory(
        new DirectoryReaderFactoryImpl()));
    cacheUsageTrackerProvider = singleton(() -> CacheEngineModule.provideCacheUsageTracker(
        directoryReaderFactoryProvider.get(), cacheUsageDataSourceFactoryProvider.get()));
    serverQuotaManagerProvider = singleton(() -> CacheEngineModule.provideServerQuotaManager(
        dataUsageDataSourceFactoryProvider.get(), settingsStoreProvider.get()));
    ioIntervalsProvider = singleton(
        () -> CacheEngineModule.provideMmcIoIntervals(settingsStoreProvider.get()));
    schedulerProvider = singleton(() -> CacheEngineModule.provideMmcIoScheduler(
        clockProvider.get(), ioIntervalsProvider.get(), settingsStoreProvider.get()));
    mitmBaseActionProvider = singleton(MitmBaseActionFactory.create(module, contextProvider,
        captivePortalStateProvider));
    dataListenerProvider =
        singleton(() -> CacheEngineModule.provideGpsLocation(contextProvider.get()));
    userActivityDetectorProvider =
        singleton(() -> CacheEngineModule.provideUserActivityManager(contextProvider.get()));
    notificationSchedulerProvider = () -> new NotificationScheduler(contextProvider.get(),
        settingsStoreProvider.get());
    trialSurveyManagerProvider = singleton(() -> CacheEngineModule.provideTrialSurveyManager(
        settingsStoreProvider.get(), notificationSchedulerProvider.get(),
        objectStoreManagerProvider.get(), prHelperProvider.get()));
    featureSetBundleProvider = singleton(() -> CacheEngineModule.provideFeatureSetBundle(
        settingsStoreProvider.get(), captivePortalStateProvider.get()));
    eventNotificationRegistryProvider = singleton(
        () -> CacheEngineModule.provideEventNotificationRegistry(settingsStoreProvider.get()));
    networkMonitorProvider = singleton(NetworkMonitorFactory.create(module,
        () -> new ProxyStatsRecorder(contextProvider.get())));
    // One proxy worker: the one whose per-app statistics the settings switch.
    proxyWorkerProvider = singleton(() -> new ProxyWorker(cacheEngineContextProvider.get()));
    proxyServiceManagerProvider = singleton(() -> CacheEngineModule.provideProxyServiceManager(
        new ProxyServiceManager(contextProvider.get())));
    proxyWorkerManagerProvider = singleton(ProxyWorkerManager::new);
    dataCompressionProxyTestResultsProvider = singleton(DataCompressionProxyTestResultsFactory.create(module));
    connectionChangeEventSourceProvider = singleton(ConnectionChangeEventSource::new);
    fileAccessorProvider = singleton(FileAccessor::new);
    restrictNetworkFilterProvider = singleton(() -> {
      RestrictNetworkFilter filter = new RestrictNetworkFilter(MoboConfigInstance.get(),
          uidResolverProvider.get(), contextProvider.get().getPackageName(),
          settingsStoreProvider.get());
      eventBusProvider.get().register(new RestrictConfigListener(module, filter));
      eventBusProvider.get().register(new ServiceStatusRestrictListener(module, filter));
      return filter;
    });
    preferenceListenerProvider = singleton(PreferenceChangeListenerFactory.create(module,
        rawPreferencesProvider, rawPreferencesStoreProvider, propertyBuilderProvider,
        eventBusProvider));
    mobolizeBaseProvider = singleton(() -> new MobolizeBase(platformRestrictionsProvider.get()));
    policyRegistryProvider = singleton(PolicyRegistry::new);
    featureManagerProvider = singleton(FeatureManagerFactory.create(module, contextProvider,
        settingsStoreProvider, eventBusProvider, sharedPreferencesStoreProvider,
        propertyBuilderProvider));
    mmcClientProvider = singleton(MmcClient::new);
    accountDataSourceProvider = singleton(() -> new AccountDataSource(
        networkInfoProviderProvider.get(), settingsStoreProvider.get()));
    networkInfo2Provider = singleton(OptimizationLevelApiFactory.create(module, eventBusProvider,
        accountDataSourceProvider, dataCompressionProxyManagerProvider, cacheEngineContextProvider,
        settingsStoreProvider));
    proxyBitrateStoreProvider = singleton(ProxyBitrateStore::new);
    cacheUsageStoreProvider = singleton(CacheUsageStoreFactory.create(module, eventBusProvider,
        settingsStoreProvider, proxyBitrateStoreProvider));
    bandwidthEstimatorProvider = singleton(
        () -> CacheEngineModule.provideConnectionClassManagerAPI(cacheUsageStoreProvider.get()));
    procReaderProvider = singleton(ProcReaderFactory.create(module, eventBusProvider,
        settingsStoreProvider, singleton(ProcReaderProvider::new)));
    userSettingsProvider = singleton(UserSettingsFactory.create(module, settingsStoreProvider,
        propertyBuilderProvider, eventBusProvider));
    proxyServerControllerProvider = singleton(
        () -> new ProxyServerControllerImpl(dataCompressionProxyTestResultsProvider.get()));
    wifiPrivacyManagerProvider = singleton(WifiPrivacyManagerFactory.create(contextProvider,
        proxyServerControllerProvider, settingsStoreProvider, networkInfoProviderProvider,
        dataCompressionProxyManagerProvider, networkInfo2Provider, captivePortalStateProvider));
    dataCompressionProxyNotificationStateProvider =
        singleton(DataCompressionProxyNotificationStateFactory.create(module, wifiPrivacyManagerProvider));
    dataCompressionProxyProvider = singleton(DataCompressionProxyFactory.create(module,
        cacheEngineContextProvider, settingsStoreProvider, dataCompressionProxyTestResultsProvider,
        wifiPrivacyManagerProvider, dataCompressionProxyManagerProvider, networkInfo2Provider,
        captivePortalStateProvider));
    foregroundAppHandlerProvider = singleton(() -> CacheEngineModule.provideProxyPlatformAPI(
        contextProvider.get(), pauseListenerProvider.get(), cacheEngineContextProvider.get(),
        dataCompressionProxyManagerProvider.get(), connectionPolicyProvider.get(),
        cacheUsageStoreProvider.get(), bandwidthEstimatorProvider.get(), proxyWorkerProvider.get(),
        proxyServiceManagerProvider.get(), proxyWorkerManagerProvider.get(),
        settingsStoreProvider.get(), dataUsageDataSourceFactoryProvider.get(),
        dataCompressionProxyProvider.get(), dataCompressionProxyTestResultsProvider.get(),
        dataCompressionProxyNotificationStateProvider.get(),
        connectionChangeEventSourceProvider.get(), networkInfo2Provider.get(),
        restrictNetworkFilterProvider.get(), serverQuotaManagerProvider.get(),
        fileAccessorProvider.get(), captivePortalStateProvider.get()));
    proxyControllerProvider = singleton(
        () -> new DefaultProxyController(ProxyManager.SVC));
    wifiPauserProvider = singleton(() -> new WifiSessionPauser(contextProvider.get()));
    cacheCleanerProvider = CacheDirectoryCleaner::new;
    cacheManagerProvider = singleton(OverlayNotifierFactory.create(contextProvider,
        settingsStoreProvider, clientContextProvider)::get);
    autoSecureControllerProvider = singleton(() -> new VpnPausingStateManager(
        contextProvider.get(), proxyControllerProvider.get(),
        settingsStoreProvider.get(), dataCompressionProxyManagerProvider.get(),
        networkInfoProviderProvider.get(), accountDataSourceProvider.get(),
        captivePortalStateProvider.get(), featureManagerProvider.get()));
    pauseControllerProvider = singleton(() -> new VpnPauseController(contextProvider.get(),
        platformRestrictionsProvider.get(), autoSecureControllerProvider.get(),
        settingsStoreProvider.get(), captivePortalStateProvider.get(),
        connectionPolicyProvider.get(), networkInfoProviderProvider.get(),
        networkInfo2Provider.get(), clientContextProvider.get(),
        dataUsageDataSourceFactoryProvider.get(), telephonyManagerProvider.get(),
        proxyControllerProvider.get(), proxyControllerProvider.get(), eventBusProvider.get(),
        wifiPauserProvider.get(), mitmBaseActionProvider.get(), networkMonitorProvider.get(),
        trialSurveyManagerProvider.get(), cacheManagerProvider.get()));
    serviceManagerStateProvider = pauseControllerProvider::get;
    autoReenablerProvider = () -> new AutoReenabler(settingsStoreProvider.get(),
        serviceManagerStateProvider.get());
    preferencesStoreListenerProvider = singleton(
        () -> CacheEngineModule.provideMobolizeSharedPreferencesStoreListener(eventBusProvider.get(),
            new MobolizeSharedPreferencesStoreListener(serviceManagerStateProvider.get())));
    // One account manager: the object store's, which the console and the screens read too.
    accountManagerProvider = () -> objectStoreManagerProvider.get().getAccountManager();
    cacheAllocatorProvider = singleton(CacheAllocator::new);
    cacheServiceProvider = () -> (CacheService) cacheUsageTrackerProvider.get();
    dataCompressionProxyStarterProvider = DataCompressionProxyStarterFactory.create(module,
        cacheEngineContextProvider, settingsStoreProvider, dataCompressionProxyTestResultsProvider,
        dataCompressionProxyNotificationStateProvider, dataCompressionProxyManagerProvider,
        networkInfo2Provider);
    dcpLauncherProvider =
        singleton(() -> new DcpLauncher(dataCompressionProxyStarterProvider.get()));
    cacheSettingsServiceProvider = singleton(() -> {
      CacheSettingsService service = new CacheSettingsService(contextProvider.get(),
        settingsStoreProvider.get(), new AppPreferences(sharedPreferencesProvider.get()),
        proxyWorkerProvider.get(), dataCompressionProxyManagerProvider.get(),
        dataUsageDataSourceFactoryProvider.get(),
        new CacheSizeHelper(cacheAllocatorProvider.get(), accountManagerProvider.get()),
        wifiPrivacyManagerProvider.get(), networkInfo2Provider.get(),
        serviceManagerStateProvider.get(), new ProxyService(), dcpLauncherProvider.get(),
        new CacheDirectoryReader(), new AccountCacheManager(cacheServiceProvider.get()),
        serviceManagerStateProvider.get(), cacheManagerProvider.get(), clientContextProvider.get(),
        captivePortalStateProvider.get(), platformRestrictionsProvider.get());
      // What the service takes after construction, then the cache limits from the stored percent.
      service.setCacheSizeManager(cacheAllocatorProvider.get());
      service.setAccountDataSource(accountManagerProvider.get());
      service.setObjectStore(objectStoreManagerProvider.get());
      service.setPreferencesSource(objectStoreManagerProvider.get().getPreferencesManager());
      service.updateCacheSize();
      service.flushCacheSizeHelper();
      return service;
    });
    sharedPreferencesStoreListenerProvider = singleton(SharedPreferencesStoreListenerFactory.create(
        module, eventBusProvider, cacheSettingsServiceProvider));
    trafficStatsRecorderProvider = singleton(TrafficStatsRecorder::new);
    serviceWaitLockProvider = singleton(ServiceWaitLock::new);
    responseEventHandlerFactoryProvider = singleton(
        () -> CacheEngineModule.provideResponseEventHandlerFactory(
            eventNotificationRegistryProvider.get(),
            CacheEngineModule.provideBlockedTrafficNotificationTracker(settingsStoreProvider.get()),
            CacheEngineModule.provideBlockedTrafficNotifier(contextProvider.get()),
            CacheEngineModule.provideBlockedTrafficTester(),
            CacheEngineModule.provideBlockedTrafficNotificationFilterAPI(),
            pauseListenerProvider.get(), clientContextProvider.get()));
    appConfigProvider = AppConfig2::new;
    // The VPN service registers the service manager for connectivity changes; its connectivity
    // receiver is not joined yet.
    licenseCheckerProvider = singleton(() -> new LicenseChecker(settingsStoreProvider.get(),
        new com.velledex.cacheengine.manager.VpnServiceManager(), null));
    captivePortalCallbackProvider = singleton(() -> new com.velledex.cacheengine.wifibonding.CaptivePortalNotifier(
        contextProvider.get(), com.velledex.cacheengine.manager.VpnServiceManager.class));
    // The licence service cannot be had here: its stand-in refuses every call.
    Provider<com.velledex.common.billing.setup.BillingSetup> billingSetupProvider =
        () -> new com.velledex.common.billing.setup.RefusingLicenseService(settingsStoreProvider.get(), false);
    // Nothing reads the factory's agent id. Its billing providers are built on the given context:
    // a screen's run their purchase flows from that screen.
    productManagerFactoryOn = screen -> new com.velledex.common.billing.ProductManagerFactory(null,
        clientContextProvider.get(), new com.velledex.billing.google.GooglePlayBillingProviderFactory(
        screen, clientContextProvider.get(), dataUsageDataSourceFactoryProvider.get(),
        settingsStoreProvider.get(), billingSetupProvider.get(), platformRestrictionsProvider.get()),
        dataUsageDataSourceFactoryProvider.get(), settingsStoreProvider.get(),
        telephonyManagerProvider.get(), billingSetupProvider.get(), propertyBuilderProvider.get());
    productManagerFactoryProvider = () -> productManagerFactoryOn.apply(contextProvider.get());
    // No cache-key tracker exists (nothing implements or calls CacheKeyTracker): null.
    cacheEngineControllerProvider = singleton(() -> new CacheEngineController(contextProvider.get(),
        networkInfoProviderProvider.get(), connectivityMonitorProvider.get(),
        clientContextProvider.get(), settingsStoreProvider.get(),
        CacheEngineModule.provideDevicePlatform(new DevicePlatformImpl()),
        objectStoreManagerProvider.get(), telephonyManagerProvider.get(),
        dataUsageDataSourceFactoryProvider.get(),
        dataUsageDataSourceFactoryProvider.get().getDataUsageDataSource(),
        wifiPrivacyManagerProvider.get(), connectionPolicyProvider.get(),
        domainBlacklistProvider.get(), new Random(), eventBusProvider.get(), null,
        new EngineStarterImpl(contextProvider.get(), serviceManagerStateProvider.get()),
        domainBlacklistUpdaterProvider.get(), jsonParserProvider.get(), networkInfo2Provider.get(),
        serverQuotaManagerProvider.get(), mmcClientProvider.get(), schedulerProvider.get(),
        ioIntervalsProvider.get(), cacheManagerProvider.get(), mitmBaseActionProvider.get(),
        cacheUsageTrackerProvider.get(), new PayloadSerializer(jsonParserProvider.get()),
        prHelperProvider.get(), featureManagerProvider.get()));
    DelegateFactory.setDelegate(engineControllerDelegate, cacheEngineControllerProvider);
  }

  private static <T> Provider<T> singleton(Provider<T> provider)
  {
    return DoubleCheck.provider(provider);
  }

  @Override
  public void prepare()
  {
    preferenceListenerProvider.get();
    featureManagerProvider.get();
    userSettingsProvider.get();
    preferencesStoreListenerProvider.get();
    sharedPreferencesStoreListenerProvider.get();
    ProcReaderListener statsByApp = new ProcReaderListener(module,
        PreferenceKey.STATS_BY_APP.getKey(), settingsStoreProvider.get(), proxyWorkerProvider.get());
    statsByApp.initialize();
    eventBusProvider.get().register(statsByApp);
    eventBusProvider.get().register(new YmlUpdateLogger(module, accountDataSourceProvider.get()));
    eventBusProvider.get().register(new PackageChangeLogger(module, accountDataSourceProvider.get()));
  }

  @Override
  public void inject(BaseProductIntentService target)
  {
    BaseProductIntentService_MembersInjector.injectMoboSharedPrefs(target, settingsStoreProvider.get());
    BaseProductIntentService_MembersInjector.injectClientContext(target, clientContextProvider.get());
    BaseProductIntentService_MembersInjector.injectDataUsageDataSourceFactory(target,
        dataUsageDataSourceFactoryProvider.get());
  }

  @Override
  public void inject(RetryServerIntentService target)
  {
    inject((BaseProductIntentService) target);
    com.velledex.billing.services.RetryServerIntentService_MembersInjector.injectProductManagerFactory(target,
        productManagerFactoryProvider.get());
  }

  @Override
  public void inject(SecureWifiRetryServerIntentService target)
  {
    inject((RetryServerIntentService) target);
  }

  @Override
  public void inject(BokuBillingWebViewActivity target)
  {
  }

  @Override
  public void inject(SecureWifiBokuBillingWebViewActivity target)
  {
  }

  @Override
  public void inject(StatisticsProvider target)
  {
  }

  @Override
  public void inject(MobolizeFirebaseInstanceIDService target)
  {
    FirebaseInstanceIdServiceInjector.setTelephonyManager(target, telephonyManagerProvider.get());
    FirebaseInstanceIdServiceInjector.setSettingsStore(target, settingsStoreProvider.get());
  }

  @Override
  public void inject(MobolizeFirebaseMessagingService target)
  {
    FirebaseMessagingServiceInjector.setSettingsStore(target, settingsStoreProvider.get());
    FirebaseMessagingServiceInjector.setPrHelper(target, prHelperProvider.get());
    FirebaseMessagingServiceInjector.setObjectStoreManager(target, objectStoreManagerProvider.get());
    FirebaseMessagingServiceInjector.setJsonParser(target, jsonParserProvider.get());
    FirebaseMessagingServiceInjector.setCacheManager(target, cacheManagerProvider.get());
  }

  @Override
  public void inject(CaptivePortalCheckTaskService target)
  {
    CaptivePortalServiceMembersInjector.injectNetworkInfo(target, connectionPolicyProvider.get());
    CaptivePortalServiceMembersInjector.injectPreferences(target, settingsStoreProvider.get());
    CaptivePortalServiceMembersInjector.injectNetworkMonitor(target, networkInfoProviderProvider.get());
    CaptivePortalServiceMembersInjector.injectGlobalSettings(target,
        dataUsageDataSourceFactoryProvider.get());
    CaptivePortalServiceMembersInjector.injectServiceManager(target, serviceManagerStateProvider.get());
    CaptivePortalServiceMembersInjector.injectProxyController(target, networkMonitorProvider.get());
    CaptivePortalServiceMembersInjector.injectProxySettings(target, foregroundAppHandlerProvider.get());
    CaptivePortalServiceMembersInjector.injectWifiPauser(target, wifiPauserProvider.get());
    CaptivePortalServiceMembersInjector.injectPauseStatus(target, platformRestrictionsProvider.get());
    CaptivePortalServiceMembersInjector.injectCaptivePortalState(target,
        captivePortalStateProvider.get());
    CaptivePortalServiceMembersInjector.injectDeviceState(target, clientContextProvider.get());
    CaptivePortalServiceMembersInjector.injectCaptivePortalNotifier(target,
        captivePortalCallbackProvider.get());
  }

  @Override
  public void inject(EventNotificationManagerProvider target)
  {
  }

  @Override
  public void inject(ScreenReceiver.ActivityRecognitionReceiver target)
  {
    new ScreenReceiver_ActivityRecognitionReceiver_MembersInjector(settingsStoreProvider,
        cacheManagerProvider).injectMembers(target);
  }

  @Override
  public void inject(ScreenReceiver target)
  {
    new ScreenReceiver_MembersInjector(eventBusProvider, userActivityDetectorProvider)
        .injectMembers(target);
  }

  @Override
  public void inject(ServiceManager target)
  {
    new ServiceManager_MembersInjector(connectionPolicyProvider, autoSecureControllerProvider,
        settingsStoreProvider, captivePortalStateProvider, autoReenablerProvider,
        pauseListenerProvider, networkInfoProviderProvider, captivePortalStateProvider,
        proxyWorkerProvider::get, networkInfo2Provider, clientContextProvider,
        serviceManagerStateProvider, pauseControllerProvider::get, CleanupTask::new,
        cacheCleanerProvider, eventBusProvider, platformRestrictionsProvider, dataListenerProvider,
        featureManagerProvider, networkMonitorProvider, mmcClientProvider).injectMembers(target);
  }

  @Override
  public void inject(ServiceManagerIntentService target)
  {
    new ServiceManagerIntentService_MembersInjector(connectionPolicyProvider,
        settingsStoreProvider, pauseListenerProvider, networkInfoProviderProvider,
        networkInfo2Provider, clientContextProvider, serviceManagerStateProvider,
        platformRestrictionsProvider, mmcClientProvider, networkMonitorProvider)
        .injectMembers(target);
  }

  @Override
  public void inject(SoftwareUpdateCheckIntentService target)
  {
  }

  @Override
  public void inject(SoftwareUpdateManager target)
  {
  }

  @Override
  public void inject(WifiSessionListenerIntentService target)
  {
    target.dataSources = dataUsageDataSourceFactoryProvider.get();
    target.connectivity = connectionPolicyProvider.get();
    target.wifiInfo = captivePortalStateProvider.get();
    target.network = networkInfoProviderProvider.get();
    target.features = featureManagerProvider.get();
    target.serviceState = serviceManagerStateProvider.get();
  }

  @Override
  public void inject(ManagerHelper target)
  {
  }

  @Override
  public void inject(GpsSettingsPromptActivity target)
  {
  }

  @Override
  public void inject(PermissionRequestActivity target)
  {
  }

  @Override
  public void inject(UserActivityHandler target)
  {
  }

  @Override
  public void inject(ConnectivityPoller target)
  {
  }

  @Override
  public void inject(NotificationPublisher target)
  {
  }

  @Override
  public void inject(StartServiceJob target)
  {
    StartServiceJob_MembersInjector.injectClientContext(target, clientContextProvider.get());
    StartServiceJob_MembersInjector.injectPlatformRestrictions(target,
        platformRestrictionsProvider.get());
  }

  // Screens' injection: one method per screen, each through its MembersInjector.

  @Override
  public void inject(com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity target)
  {
    new com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivityMembersInjector(
        settingsStoreProvider, serviceManagerStateProvider, platformRestrictionsProvider,
        clientContextProvider, featureManagerProvider, prHelperProvider, telephonyManagerProvider,
        dataListenerProvider, trialSurveyManagerProvider).injectMembers(target);
  }

  @Override
  public void inject(com.velledex.cacheengine.app.cachefront.HomeFragment target)
  {
    new com.velledex.cacheengine.app.cachefront.HomeFragmentMembersInjector(
        dataUsageDataSourceFactoryProvider, settingsHelperProvider, objectStoreManagerProvider,
        settingsStoreProvider, eventBusProvider, featureManagerProvider,
        dataCompressionProxyManagerProvider, cacheUsageTrackerProvider, networkMonitorProvider,
        trialSurveyManagerProvider, prHelperProvider).injectMembers(target);
  }

  @Override
  public void inject(SimpleBaseActivity target)
  {
    new SimpleBaseActivityMembersInjector(settingsStoreProvider, eventBusProvider,
        dataUsageDataSourceFactoryProvider, objectStoreManagerProvider, cacheUsageTrackerProvider,
        featureManagerProvider, jsonParserProvider, clientContextProvider,
        serviceManagerStateProvider, platformRestrictionsProvider).injectMembers(target);
  }

  @Override
  public void inject(SimpleDataSaverActivity target)
  {
    new SimpleDataSaverActivityMembersInjector(settingsStoreProvider, eventBusProvider,
        dataUsageDataSourceFactoryProvider, objectStoreManagerProvider, cacheUsageTrackerProvider,
        featureManagerProvider, jsonParserProvider, clientContextProvider,
        serviceManagerStateProvider, platformRestrictionsProvider).injectMembers(target);
  }

  @Override
  public void inject(SimpleSecureWifiActivity target)
  {
    new SecureWifiActivityMembersInjector(settingsStoreProvider, featureManagerProvider,
        eventBusProvider, serviceManagerStateProvider, jsonParserProvider, clientContextProvider,
        platformRestrictionsProvider, dataUsageDataSourceFactoryProvider,
        objectStoreManagerProvider, cacheUsageTrackerProvider).injectMembers(target);
  }

  @Override
  public void inject(SimpleWifiBoostActivity target)
  {
    new WifiBoostActivityMembersInjector(dataUsageDataSourceFactoryProvider,
        objectStoreManagerProvider, cacheUsageTrackerProvider, networkMonitorProvider,
        settingsStoreProvider, eventBusProvider, featureManagerProvider, jsonParserProvider,
        clientContextProvider, serviceManagerStateProvider, platformRestrictionsProvider)
        .injectMembers(target);
  }

  @Override
  public void inject(BaseVpnCacheService target)
  {
    BaseVpnCacheService_MembersInjector.injectActivationHandler(target, new ActivationHandler());
    BaseVpnCacheService_MembersInjector.injectEventBus(target, eventBusProvider.get());
    BaseVpnCacheService_MembersInjector.injectTelephonyManager(target, telephonyManagerProvider.get());
    BaseVpnCacheService_MembersInjector.injectFeatureManager(target, featureManagerProvider.get());
    BaseVpnCacheService_MembersInjector.injectMITMState(target, mitmBaseActionProvider.get());
    BaseVpnCacheService_MembersInjector.injectEffectiveOptimizationLevel(target, networkInfo2Provider.get());
    BaseVpnCacheService_MembersInjector.injectPrHelper(target, prHelperProvider.get());
    BaseVpnCacheService_MembersInjector.injectClientContext(target, clientContextProvider.get());
    BaseVpnCacheService_MembersInjector.injectCacheEngineContext(target, cacheEngineContextProvider.get());
    BaseVpnCacheService_MembersInjector.injectConnectionClassManager(target, bandwidthEstimatorProvider.get());
    BaseVpnCacheService_MembersInjector.injectClientController(target, pauseListenerProvider.get());
    BaseVpnCacheService_MembersInjector.injectJsonParser(target, jsonParserProvider.get());
    BaseVpnCacheService_MembersInjector.injectSsidPrefs(target, captivePortalStateProvider.get());
    BaseVpnCacheService_MembersInjector.injectProxyServiceManager(target, (ProxyServiceManager) proxyServiceManagerProvider.get());
    BaseVpnCacheService_MembersInjector.injectBroadcastReceiverFactory(target, licenseCheckerProvider.get());
    BaseVpnCacheService_MembersInjector.injectServiceManagerState(target, serviceManagerStateProvider.get());
    BaseVpnCacheService_MembersInjector.injectProxyPlatform(target, foregroundAppHandlerProvider.get());
    BaseVpnCacheService_MembersInjector.injectConnectionDetailsManager(target, connectionPolicyProvider.get());
    BaseVpnCacheService_MembersInjector.injectStatHandler(target, trafficStatsRecorderProvider.get());
    BaseVpnCacheService_MembersInjector.injectResponseEventHandlerFactory(target, responseEventHandlerFactoryProvider.get());
    BaseVpnCacheService_MembersInjector.injectDcpManager(target, dataCompressionProxyManagerProvider.get());
    BaseVpnCacheService_MembersInjector.injectDcpLauncher(target, dcpLauncherProvider.get());
    BaseVpnCacheService_MembersInjector.injectDcpNotificationState(target, dataCompressionProxyNotificationStateProvider.get());
    BaseVpnCacheService_MembersInjector.injectDcpTestResults(target, dataCompressionProxyTestResultsProvider.get());
    BaseVpnCacheService_MembersInjector.injectDomainBlacklist(target, domainBlacklistProvider.get());
    BaseVpnCacheService_MembersInjector.injectPathManager(target, networkMonitorProvider.get());
    BaseVpnCacheService_MembersInjector.injectGpsLocation(target, dataListenerProvider.get());
    BaseVpnCacheService_MembersInjector.injectMoboSharedPrefs(target, settingsStoreProvider.get());
    BaseVpnCacheService_MembersInjector.injectPlatformRestrictions(target, platformRestrictionsProvider.get());
    BaseVpnCacheService_MembersInjector.injectDataUsageFactory(target, dataUsageDataSourceFactoryProvider.get());
    BaseVpnCacheService_MembersInjector.injectStartServiceWaitLock(target, serviceWaitLockProvider.get());
    BaseVpnCacheService_MembersInjector.injectBitrateManager(target, cacheUsageStoreProvider.get());
    BaseVpnCacheService_MembersInjector.injectUiHelper(target, cacheManagerProvider.get());
    BaseVpnCacheService_MembersInjector.injectProcReader(target, procReaderProvider.get());
    BaseVpnCacheService_MembersInjector.injectCacheService(target, cacheUsageTrackerProvider.get());
    BaseVpnCacheService_MembersInjector.injectAccountManager(target, accountManagerProvider.get());
  }

  @Override
  public void inject(CacheStatsDialog target)
  {
    CacheStatsDialog_MembersInjector.injectDataSources(target, dataUsageDataSourceFactoryProvider.get());
    CacheStatsDialog_MembersInjector.injectAccountProvider(target, objectStoreManagerProvider.get());
    CacheStatsDialog_MembersInjector.injectAccountHelper(target, cacheServiceProvider.get());
  }

  @Override
  public void inject(DebugActivity target)
  {
    DebugActivity_MembersInjector.injectProxyServer(target, getProxyServer());
    DebugActivity_MembersInjector.injectAppSettings(target, settingsStoreProvider.get());
    DebugActivity_MembersInjector.injectAccountService(target, objectStoreManagerProvider.get());
    DebugActivity_MembersInjector.injectStatsProvider(target, dataUsageDataSourceFactoryProvider.get());
    DebugActivity_MembersInjector.injectDebugDataSource(target, cacheUsageTrackerProvider.get());
  }

  @Override
  public void inject(CacheSettingsFragment target)
  {
    CacheSettingsFragment_MembersInjector.injectSettingsStore(target, settingsStoreProvider.get());
    CacheSettingsFragment_MembersInjector.injectPauseListener(target, pauseListenerProvider.get());
    CacheSettingsFragment_MembersInjector.injectDataUsageDataSourceFactory(target, dataUsageDataSourceFactoryProvider.get());
    CacheSettingsFragment_MembersInjector.injectEventBus(target, eventBusProvider.get());
    CacheSettingsFragment_MembersInjector.injectBlockedSitesManager(target, domainBlacklistProvider.get());
    CacheSettingsFragment_MembersInjector.injectDataManager(target, telephonyManagerProvider.get());
    CacheSettingsFragment_MembersInjector.injectStateProvider(target, serviceManagerStateProvider.get());
    CacheSettingsFragment_MembersInjector.injectObjectStoreManager(target, objectStoreManagerProvider.get());
    CacheSettingsFragment_MembersInjector.injectNetworkInfoProvider(target, networkInfoProviderProvider.get());
    CacheSettingsFragment_MembersInjector.injectProxyServer(target, getProxyServer());
    CacheSettingsFragment_MembersInjector.injectWifiProxyController(target, networkMonitorProvider.get());
    CacheSettingsFragment_MembersInjector.injectCacheManager(target, cacheManagerProvider.get());
  }

  @Override
  public void inject(com.velledex.cacheengine.settings.SurveyFragment target)
  {
    target.trialSurveyManager = trialSurveyManagerProvider.get();
  }

  @Override
  public void inject(com.velledex.cacheengine.app.misc.SubscriptionsActivity target)
  {
    com.velledex.cacheengine.app.misc.SubscriptionsActivity_MembersInjector.injectProductManagerFactory(
        target, productManagerFactoryOn.apply(target));
  }

  @Override
  public void inject(HelpActivity target)
  {
    HelpActivity_MembersInjector.injectAppSettings(target, settingsStoreProvider.get());
  }

  @Override
  public void inject(SecureWifiIntentService target)
  {
    inject((BaseProductIntentService) target);
    SecureWifiIntentService_MembersInjector.injectEventTracker(target,
        dataUsageDataSourceFactoryProvider.get());
    SecureWifiIntentService_MembersInjector.injectServiceConfig(target, telephonyManagerProvider.get());
    SecureWifiIntentService_MembersInjector.injectWifiHelper(target, captivePortalStateProvider.get());
    SecureWifiIntentService_MembersInjector.injectConnectivityHelper(target,
        connectionPolicyProvider.get());
    SecureWifiIntentService_MembersInjector.injectEventDispatcher(target,
        serviceManagerStateProvider.get());
    SecureWifiIntentService_MembersInjector.injectProxyServer(target, foregroundAppHandlerProvider.get());
    SecureWifiIntentService_MembersInjector.injectProxyConfig(target, networkMonitorProvider.get());
    SecureWifiIntentService_MembersInjector.injectNetworkInfoProvider(target,
        networkInfoProviderProvider.get());
    SecureWifiIntentService_MembersInjector.injectClientContextFactory(target,
        platformRestrictionsProvider.get());
    SecureWifiIntentService_MembersInjector.injectAppConfig(target, appConfigProvider.get());
    SecureWifiIntentService_MembersInjector.injectLicenseChecker(target, licenseCheckerProvider.get());
    SecureWifiIntentService_MembersInjector.injectProductManagerFactory(target,
        productManagerFactoryProvider.get());
    SecureWifiIntentService_MembersInjector.injectProductManagerFactory(target,
        productManagerFactoryProvider.get());
  }

  @Override
  public void inject(SecureWifiHeadsUpNotificationBroadcastReceiver target)
  {
    SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.injectCaptivePortalState(target,
        captivePortalStateProvider.get());
    SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.injectSettingsStore(target,
        settingsStoreProvider.get());
    SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.injectServiceManagerState(target,
        serviceManagerStateProvider.get());
    SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.injectClientContext(target,
        clientContextProvider.get());
    SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.injectAppConfig(target,
        appConfigProvider.get());
    SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.injectLicenseChecker(target,
        licenseCheckerProvider.get());
    SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.injectConnectionPolicy(target,
        connectionPolicyProvider.get());
    SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.injectNetworkInfoProvider(target,
        networkInfoProviderProvider.get());
  }

  @Override
  public void inject(DoNotWarnListActivity target)
  {
    DoNotWarnListActivity_MembersInjector.injectDoNotWarnStore(target, captivePortalStateProvider.get());
    DoNotWarnListActivity_MembersInjector.injectSharedPrefs(target, settingsStoreProvider.get());
    DoNotWarnListActivity_MembersInjector.injectAppConfig(target, appConfigProvider.get());
  }

  @Override
  public void inject(UnsecuredWifiNetworkActivity target)
  {
    UnsecuredWifiNetworkActivity_MembersInjector.injectMembers(target, clientContextProvider.get(),
        settingsStoreProvider.get(), networkInfoProviderProvider.get(),
        captivePortalStateProvider.get(), connectionPolicyProvider.get(), appConfigProvider.get());
  }

  @Override
  public void inject(SecureWifiSettings target)
  {
    SecureWifiSettings_MembersInjector.injectMembers(target, settingsStoreProvider.get(),
        networkInfoProviderProvider.get(), networkInfo2Provider.get(),
        serviceManagerStateProvider.get(), clientContextProvider.get());
    SecureWifiSettings_MembersInjector.injectProductManagerFactory(target,
        productManagerFactoryProvider.get());
  }

  @Override
  public void inject(CaptivePortalHandlerActivity target)
  {
    CaptivePortalHandlerActivityMembersInjector.injectState(target, captivePortalStateProvider.get());
  }

  @Override
  public void inject(MITMWarningActivity target)
  {
    MITMWarningActivityInjector.injectWifiMonitor(target, captivePortalStateProvider.get());
    MITMWarningActivityInjector.injectSettings(target, settingsStoreProvider.get());
    MITMWarningActivityInjector.injectMitmPolicy(target, mitmBaseActionProvider.get());
    MITMWarningActivityInjector.injectConnectionPolicy(target, connectionPolicyProvider.get());
    MITMWarningActivityInjector.injectAppConfig(target, appConfigProvider.get());
  }

  @Override
  public void inject(com.velledex.cacheengine.vpn.VpnSetupWizardActivity target)
  {
    new com.velledex.cacheengine.vpn.VpnSetupWizardMembersInjector(settingsStoreProvider,
        eventBusProvider, serviceManagerStateProvider, featureManagerProvider,
        clientContextProvider).injectMembers(target);
  }

  @Override
  public void inject(DomainBlacklistDialogActivity target)
  {
    new DomainBlacklistDialogActivityMembersInjector(domainBlacklistProvider).injectMembers(target);
  }

  @Override
  public void inject(SimpleDataSaversPreferenceFragment target)
  {
    SimpleDataSaversPreferenceFragmentMembersInjector.injectMoboSharedPrefs(target,
        settingsStoreProvider.get());
    SimpleDataSaversPreferenceFragmentMembersInjector.injectLevelManager(target,
        featureManagerProvider.get());
  }

  @Override
  public void inject(SimpleSafeWebPreferenceFragment target)
  {
    new SafeWebPreferenceFragmentInjector(settingsStoreProvider, jsonParserProvider)
        .injectMembers(target);
  }

  @Override
  public void inject(SimpleWifiBoostPreferenceFragment target)
  {
    new PreferenceFragmentMembersInjector(settingsStoreProvider, cacheManagerProvider)
        .injectMembers(target);
  }

  @Override
  public void inject(StatsPeriodBase target)
  {
    StatsPeriodBase_MembersInjector.injectDataSources(target, dataUsageDataSourceFactoryProvider.get());
    StatsPeriodBase_MembersInjector.injectStoreManager(target, objectStoreManagerProvider.get());
    StatsPeriodBase_MembersInjector.injectSettings(target, settingsStoreProvider.get());
    StatsPeriodBase_MembersInjector.injectCacheService(target, cacheUsageTrackerProvider.get());
  }

  @Override
  public void inject(SimpleIconTextActivity target)
  {
    SimpleIconTextActivity_MembersInjector.injectClientContext(target, clientContextProvider.get());
  }

  @Override
  public void inject(VersionDialogPreference target)
  {
    VersionDialogPreferenceInjector.injectObjectStoreManager(target, objectStoreManagerProvider.get());
  }

  @Override
  public SettingsStore getSettingsStore()
  {
    return settingsStoreProvider.get();
  }

  @Override
  public ProxyServer getProxyServer()
  {
    return proxyWorkerProvider.get();
  }

  @Override
  public PauseListener getPauseListener()
  {
    return pauseListenerProvider.get();
  }

  @Override
  public SharedPreferences.OnSharedPreferenceChangeListener getPreferenceListener()
  {
    return preferenceListenerProvider.get();
  }

  @Override
  public CacheEngineController getCacheEngineController()
  {
    return cacheEngineControllerProvider.get();
  }

  @Override
  public ServiceManagerState getServiceManagerState()
  {
    return serviceManagerStateProvider.get();
  }

  @Override
  public ForegroundAppHandler getForegroundAppHandler()
  {
    return foregroundAppHandlerProvider.get();
  }

  @Override
  public ConnectionTracker getConnectionTracker()
  {
    return null;
  }

  @Override
  public MobolizeBase getMobolizeBase()
  {
    return mobolizeBaseProvider.get();
  }

  @Override
  public PlatformRestrictions getPlatformRestrictions()
  {
    return platformRestrictionsProvider.get();
  }

  @Override
  public FeatureManager getFeatureManager()
  {
    return featureManagerProvider.get();
  }

  @Override
  public ClientContext getClientContext()
  {
    return clientContextProvider.get();
  }

  @Override
  public PolicyRegistry getRegistry()
  {
    return policyRegistryProvider.get();
  }

  @Override
  public EventBus getServiceDispatcher()
  {
    return eventBusProvider.get();
  }

  @Override
  public ConnectionDetailsManager getConnectionDetails()
  {
    return connectionDetailsManagerProvider.get();
  }
}
