/*
 * Declares a Dagger module whose static providers build the cache engine's object graph:
 * preference stores and the SettingsStore built over them, three database-backed data-source
 * factories, proxy, blacklist and notification components, and bindings that expose concrete
 * classes under interface types. Every provider but provideNetworkDetails is @Singleton, so each
 * of those bindings is built once per component and the same instance reaches every consumer.
 * Preferences flow from SharedPreferences through store wrappers into SettingsStore, which most
 * other providers take. Some providers register listeners on the EventBus or on the raw
 * SharedPreferences as a side effect, so those registrations happen only when something first
 * requests that binding.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.velledex.FeatureSetBundle;
import com.velledex.cacheengine.manager.ActivationHandler;
import com.velledex.cacheengine.manager.ActivationHandlerAPI;
import com.velledex.cacheengine.manager.CacheManagerAPI;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.cacheengine.manager.WifiPrivacyManager;
import com.velledex.cacheengine.manager.ConnectionDetailsManager;
import com.velledex.cacheengine.manager.DevicePlatform;
import com.velledex.cacheengine.manager.DevicePlatformImpl;
import com.velledex.cacheengine.manager.EventNotificationRegistry;
import com.velledex.cacheengine.manager.EventNotificationRegistryImpl;
import com.velledex.cacheengine.manager.PeriodicCheckManager;
import com.velledex.cacheengine.manager.PeriodicCheckManagerAPI;
import com.velledex.cacheengine.manager.PermissionNeededNotifier;
import com.velledex.cacheengine.manager.PermissionNeededNotifierAPI;
import com.velledex.cacheengine.manager.PlatformResources;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.PlatformRestrictionsPolicy;
import com.velledex.cacheengine.manager.PreferencesStoreListener;
import com.velledex.cacheengine.manager.ProxyServiceManager;
import com.velledex.cacheengine.manager.ProxyServiceManagerAPI;
import com.velledex.cacheengine.manager.ProxyWorkerManager;
import com.velledex.cacheengine.manager.ResponseEventHandlerFactory;
import com.velledex.cacheengine.manager.SsidStore;
import com.velledex.cacheengine.manager.SimRestrictionNotifier;
import com.velledex.cacheengine.manager.SimRestrictionNotifierAPI;
import com.velledex.cacheengine.manager.StatsCollector;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotificationFilter;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotificationFilterAPI;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotificationTracker;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotificationTrackerImpl;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotifier;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficTester;
import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficTesterImpl;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.storage.datasource.CacheUsageDataSourceFactory;
import com.velledex.common.storage.datasource.CacheUsageDataSourceFactoryImpl;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.DataUsageDataSourceFactoryImpl;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactory;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactoryImpl;
import com.velledex.common.storage.datasource.schema.CacheUsageSchemaFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSettingsSource;
import com.velledex.common.storage.datasource.schema.DomainBlacklistSchemaFactory;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.proxy.RestrictNetworkFilter;
import com.velledex.proxy.UidResolver;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.json.JsonParser;
import com.velledex.json.impl.DefaultJsonParser;
import com.velledex.mitm.MitmDetectedAction;
import com.velledex.proxyserver.DataCompressionProxy;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;
import com.velledex.proxyserver.DataCompressionProxyTestResults;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.cacheengine.manager.ProxyStatsRecorder;
import com.velledex.proxyserver.ProxyWorker;
import com.velledex.proxyserver.stats.ProxyStatsCollector;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.cache.ThreadedCacheUsage;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.service.ConnectionChangeEventSource;
import com.velledex.cache.BandwidthEstimator;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ServerQuotaManager;
import com.velledex.service.ServerQuotaManagerImpl;
import com.velledex.cache.CacheUsageStore;
import com.velledex.managementconsole.ConnectivityMonitor;
import com.velledex.managementconsole.IoIntervals;
import com.velledex.service.mmc.MmcIoIntervalsImpl;
import com.velledex.managementconsole.Scheduler;
import com.velledex.service.mmc.NetworkDetails;
import com.velledex.service.notification.BlockedTrafficNotifierImpl;
import com.velledex.support.APISharedPreferencesStore;
import com.velledex.settings.Clock;
import com.velledex.support.DefaultClock;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.settings.DataListener;
import com.velledex.settings.PropertyBuilder;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.settings.SettingsStore;
import com.velledex.support.MobolizeSharedPrefsImpl;
import com.velledex.settings.NetworkInfo2;
import com.velledex.support.NotificationScheduler;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.support.ValidatingPreferenceStore;
import com.velledex.util.pair.DirectoryReaderFactory;
import com.velledex.support.files.FileAccessor;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.system.network.NetworkInfoReader;
import com.velledex.user.activity.UserActivityDetector;
import com.velledex.util.CacheManagerBinding;
import com.velledex.util.NetworkDetailsHelper;
import com.velledex.util.NetworkUtils;
import com.velledex.util.UtilHelper;
import com.velledex.SessionTracker;
import com.velledex.cacheengine.manager.ConfigListener;
import com.velledex.cacheengine.manager.PackageChangeListener;
import com.velledex.cacheengine.manager.SharedPreferencesStoreListener;
import com.velledex.proxy.ProxyBitrateStore;
import com.velledex.settings.ConfigHolder;
import com.velledex.settings.ServiceStatus;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;

/**
 * Every provider is static, so Dagger can call them without a module instance. The two inner
 * listener classes are not static, so creating one needs an enclosing CacheEngineModule.
 */
@dagger.Module
public class CacheEngineModule {

  /**
   * Shared by every provider to trace each instance it creates at debug level; the LOGGER field
   * below refers to this same object.
   */
  static final Logger log =
      LoggerProvider.INSTANCE.getLogger(CacheEngineModule.class.getName());

  final Context context;
  final SharedPreferences preferences;

  /**
   * Stores the two arguments and logs, with no other setup, so building the module has no side
   * effects on the preferences.
   */
  public CacheEngineModule(Context context, SharedPreferences preferences)
  {
    log.debug("MobolizeBaseModule constructor");
    this.context = context;
    this.preferences = preferences;
  }

  /**
   * Binds the DevicePlatform interface to the DevicePlatformImpl that the graph supplies. Calling
   * toString() explicitly builds the string even when debug logging is off, unlike the providers
   * that pass the object itself as the {} argument.
   */
  @Provides
  @Singleton
  public static DevicePlatform provideDevicePlatform(
      DevicePlatformImpl platform)
  {
    log.debug("provideDevicePlatform: {}", platform.toString());
    return platform;
  }

  @Provides
  @Named("RawPreferencesStore")
  @Singleton
  public static APISharedPreferencesStore provideRawSharedPreferencesStore(
      @Named("RawPreferences") SharedPreferences store)
  {
    SharedPreferencesStore retval = new SharedPreferencesStore(store);
    log.debug("provideRawSharedPreferencesStore: {}", retval.toString());
    return retval;
  }

  /**
   * One defaults instance shared by the validator, the SettingsStore and the raw change listener,
   * so all three read the same default values.
   */
  @Provides
  @Singleton
  public static PropertyBuilder providesMobolizePreferenceDefaults()
  {
    PropertyBuilder retval = new PropertyBuilder();
    log.debug("providesMobolizePreferenceDefaults: {}", retval.toString());
    return retval;
  }

  /**
   * The unqualified SharedPreferences is a wrapper over MobolizeSharedPreferencesStore. It is a
   * separate binding from "RawPreferences", so code that injects plain SharedPreferences gets the
   * wrapper, not the raw file.
   */
  @Provides
  @Singleton
  public static SharedPreferences provideSharedPreferences(
      MobolizeSharedPreferencesStore preferencesStore)
  {
    SharedPreferences retval = new MobolizeSharedPreferences(preferencesStore);
    log.debug("provideSharedPreferences: {}", retval.toString());
    return retval;
  }

  /**
   * The unqualified APISharedPreferencesStore resolves to MobolizeSharedPreferencesStore.
   * SettingsStore below therefore reads through it, not through the raw store.
   */
  @Provides
  @Singleton
  public static APISharedPreferencesStore provideSharedPreferenceStore(
      MobolizeSharedPreferencesStore store)
  {
    log.debug("provideSharedPreferenceStore: {}", store.toString());
    return store;
  }

  /**
   * The validator is built on the same singleton defaults that SettingsStore receives, so
   * both work from one set of default values.
   */
  @Provides
  @Singleton
  static ValidatingPreferenceStore providePreferenceValidator(
      PropertyBuilder mobolizePreferenceDefaults)
  {
    ValidatingPreferenceStore validatingPreferenceStore =
        new DefaultValidatingPreferenceStore(mobolizePreferenceDefaults);
    log.debug("providePreferenceValidator: {}", validatingPreferenceStore);
    return validatingPreferenceStore;
  }

  /**
   * Combines the unqualified store, the defaults and the validator into the SettingsStore that
   * most other providers in this module take. Because it is a singleton, every consumer reads and
   * writes through one instance.
   */
  @Provides
  @Singleton
  public static SettingsStore provideMobolizeSharedPrefsApi(
      APISharedPreferencesStore store,
      PropertyBuilder defaults,
      ValidatingPreferenceStore validator)
  {

    SettingsStore retval =
        new MobolizeSharedPrefsImpl(store, defaults, validator);
    log.debug("provideMobolizeSharedPrefsApi " + retval.toString());
    return retval;
  }

  /**
   * One manager is shared by CacheEngineContext, DataCompressionProxy and ProxyPlatform. The
   * config and package listeners call updateDcpConfig on it, so they must be handed this same
   * instance to affect the running components.
   */
  @Provides
  @Singleton
  public static DataCompressionProxyManager provideDataCompressionProxyManager()
  {
    DataCompressionProxyManager retval = new DataCompressionProxyManager();
    log.debug("provideDataCompressionProxymanager: {}", retval.toString());
    return retval;
  }

  /**
   * The context wraps the same singleton manager that other providers inject directly.
   */
  @Provides
  @Singleton
  public static CacheEngineContext provideCacheEngineContext(
      DataCompressionProxyManager dataCompressionProxyManager)
  {
    CacheEngineContext retval = new CacheEngineContext(dataCompressionProxyManager);
    log.debug("provideCacheEngineContext: {}", retval.toString());
    return retval;
  }

  @Provides
  @Singleton
  public static ConnectivityMonitor provideMmcContext()
  {
    ConnectivityMonitor retval = new ConnectivityMonitor();
    log.debug("provideMmcContext: {}", retval.toString());
    return retval;
  }

  /**
   * DefaultClock is the only time source in this module; the data-usage factory and the Scheduler
   * both take it, so replacing this binding changes time for both.
   */
  @Provides
  @Singleton
  public static Clock provideClock()
  {
    Clock retval = new DefaultClock();
    log.debug("providesClock: {}", retval.toString());
    return retval;
  }

  /**
   * The parameter named preferences is the injected SettingsStore, not the module's
   * SharedPreferences field, which a static method cannot see. This factory supplies the
   * data-usage, SSID and server-quota data sources used by ProxyPlatform, SsidStore and
   * ServerQuotaManager.
   */
  @Provides
  @Singleton
  public static DataUsageDataSourceFactory provideDataUsageDataSourceFactory(
      Context context,
      Clock clock,
      SettingsStore preferences,
      ClientContext clientContext)
  {
    DataUsageSchemaFactory dstSchemaFactory = new DataUsageSchemaFactory();
    // Each data-source factory builds its own DatabaseFactory from its own schema factory; the
    // three providers share no DatabaseFactory instance.
    DatabaseFactory dataUsageDBFactory =
        new DatabaseFactory(context, dstSchemaFactory, clientContext);
    // SettingsStore reaches the implementation twice: wrapped in DataUsageSettingsSource and
    // passed directly as the last argument.
    DataUsageSettingsSource dataUsageSettingsSource = new DataUsageSettingsSource(preferences);
    DataUsageDataSourceFactoryImpl impl = new DataUsageDataSourceFactoryImpl(clock,
        dataUsageDBFactory,
        dataUsageSettingsSource,
        preferences);
    DataUsageDataSourceFactory retval = impl;
    log.debug("provideDataUsageDataSourceFactory: {}", retval.toString());
    return retval;
  }

  /**
   * Same steps as the data-usage factory, but with the cache-usage schema; the local named
   * dataUsageDBFactory here is built from CacheUsageSchemaFactory.
   */
  @Provides
  @Singleton
  public static CacheUsageDataSourceFactory provideCacheUsageDataSourceFactory(
      Context context,
      ClientContext clientContext)
  {
    CacheUsageSchemaFactory cacheUsageSchemaFactory = new CacheUsageSchemaFactory();
    DatabaseFactory dataUsageDBFactory =
        new DatabaseFactory(context, cacheUsageSchemaFactory, clientContext);
    // The cache-usage tracker provider pulls its data source from this factory.
    CacheUsageDataSourceFactory retval = new CacheUsageDataSourceFactoryImpl(dataUsageDBFactory);
    log.debug("provideCacheUsageDataSourceFactory: {}", retval.toString());
    return retval;
  }

  /**
   * Same steps again with the domain-blacklist schema; DomainBlacklist takes its data source from
   * the result.
   */
  @Provides
  @Singleton
  public static DomainBlacklistDataSourceFactory provideDomainBlacklistDataSourceFactory(
      Context context,
      ClientContext clientContext)
  {
    DomainBlacklistSchemaFactory dstSchemaFactory = new DomainBlacklistSchemaFactory();
    DatabaseFactory dataUsageDBFactory =
        new DatabaseFactory(context, dstSchemaFactory, clientContext);
    DomainBlacklistDataSourceFactory retval = new DomainBlacklistDataSourceFactoryImpl(dataUsageDBFactory);
    log.debug("provideDomainBlacklistDataSourceFactory: {}", retval.toString());
    return retval;
  }

  /**
   * The TrialSurveyManager provider is the consumer of this store in this module.
   */
  @Provides
  @Singleton
  public static ObjectStoreManager provideObjectStoreManagerAPI()
  {
    ObjectStoreManager retval = new ObjectStoreManager();
    log.debug("provideObjectStoreManagerAPI: {}", retval.toString());
    return retval;
  }

  /**
   * The method name speaks of ConnectionDetailsManager, but the binding type is ConnectionPolicy;
   * consumers such as ProxyPlatform request ConnectionPolicy.
   */
  @Provides
  @Singleton
  public static ConnectionPolicy provideConnectionDetailsManager(
      ConnectionDetailsManager service)
  {
    ConnectionPolicy retval = service;
    log.debug("provideConnectionDetailsManager: {}", retval.toString());
    return retval;
  }

  /**
   * Fetches the PackageManager from the context once, when the singleton is first built, and hands
   * it to the resolver.
   */
  @Provides
  @Singleton
  public static UidResolver provideApplicationNameToUidResolver(
      Context context)
  {
    PackageManager packageManager = context.getPackageManager();
    ApplicationNameToUidResolver retval =
        new ApplicationNameToUidResolver(packageManager);
    log.debug("provideApplicationNameToUidResolver: {}", retval.toString());
    return retval;
  }

  /**
   * The return type is the imported com.velledex.cache.BandwidthEstimator, while the instance is
   * the class of the same simple name in com.velledex.proxy.bandwidth, which is why it is written
   * fully qualified. It is built over the CacheUsageStore from the graph.
   */
  @Provides
  @Singleton
  public static BandwidthEstimator provideConnectionClassManagerAPI(
      CacheUsageStore dataUsageRepository)
  {
    BandwidthEstimator retval = new com.velledex.proxy.bandwidth.BandwidthEstimator(dataUsageRepository);
    log.debug("provideConnectionClassManagerAPI: {}", retval.toString());
    return retval;
  }

  @Provides
  @Singleton
  public static ProxyServiceManagerAPI provideProxyServiceManager(
      ProxyServiceManager retval) {
    log.debug("provideProxyServiceManager: {}", retval.toString());
    return retval;
  }

  /**
   * The store listeners register on this bus and the raw change listener posts through it. All of
   * them must get this one singleton, or events would go to a bus with no subscribers.
   */
  @Provides
  @Singleton
  public static EventBus provideEventBus() {
    EventBus eventBus = new EventBus();
    log.debug("provideEventBus: {}", eventBus.toString());
    return eventBus;
  }

  /**
   * The injected WifiPrivacyManager fills the notification-state argument. The boolean is fixed to
   * false here, and results go to the listener taken from CaptivePortalState. ProxyStartListener
   * passes its own values in those two positions. This provider does not log.
   */
  @Provides
  @Singleton
  public static DataCompressionProxy provideDataCompressionProxy(
      CacheEngineContext cacheEngineContext,
      SettingsStore sharedPrefsAPI,
      DataCompressionProxyTestResults dcpTestResults,
      WifiPrivacyManager dataCompressionProxyNotificationState,
      DataCompressionProxyManager dataCompressionProxyManager,
      NetworkInfo2 networkInfo,
      CaptivePortalState ssidPreferences) {
    // The provider only constructs the proxy and does not call start(), unlike ProxyStartListener,
    // which starts each proxy it builds.
    DataCompressionProxy proxy = new DataCompressionProxy(
        cacheEngineContext,
        sharedPrefsAPI,
        dcpTestResults,
        dataCompressionProxyNotificationState,
        dataCompressionProxyManager,
        networkInfo,
        false,
        ssidPreferences.getSsidCallback());
    return proxy;
  }

  /**
   * One results object is shared by the singleton proxy, ProxyPlatform and anything else that
   * injects it.
   */
  @Provides
  @Singleton
  public static DataCompressionProxyTestResults provideDataCompressionProxyAccessibilityTestResults()
  {
    DataCompressionProxyTestResults dcpResults = new DataCompressionProxyTestResults();
    log.debug("provideDataCompressionProxyAccessibilityTestResults: {}",
        dcpResults.toString());
    return dcpResults;
  }

  /**
   * WifiPrivacyManager is assigned without a cast, so it is a DataCompressionProxyNotificationState.
   * This binding exposes the injected WifiPrivacyManager under that type.
   */
  @Provides
  @Singleton
  public static DataCompressionProxyNotificationState provideDataCompressionProxyNotificationState(
      WifiPrivacyManager clientNotifier)
  {
    DataCompressionProxyNotificationState dcpNotificationState = clientNotifier;
    log.debug("provideDataCompressionProxyNotificationState: {}",
        dcpNotificationState.toString());
    return dcpNotificationState;
  }

  @Provides
  @Singleton
  public static PeriodicCheckManagerAPI providePeriodicCheckManagerAPI(PeriodicCheckManager nextCheckManager)
  {
    PeriodicCheckManagerAPI retval = nextCheckManager;
    log.debug("providePeriodicCheckManagerAPI: {}", retval.toString());
    return retval;
  }

  /**
   * ClientController is exposed as PauseListener; ResponseEventHandlerFactory and ProxyPlatform
   * receive it under that type.
   */
  @Provides
  @Singleton
  public static PauseListener provideClientController(ClientController controller)
  {
    PauseListener retval = controller;
    log.debug("provideClientController: {}", retval.toString());
    return retval;
  }

  @Provides
  @Singleton
  public static DomainBlacklistUpdater provideDomainBlacklistUpdater(DomainBlacklistUpdater blacklistUpdater)
  {
    DomainBlacklistUpdater retval = blacklistUpdater;
    log.debug("provideDomainBlacklistUpdater: {}", retval.toString());
    return retval;
  }

  @Provides
  @Singleton
  public static ActivationHandlerAPI provideActivationHandler(ActivationHandler handler)
  {
    ActivationHandlerAPI retval = handler;
    log.debug("provideActivationHandler " + retval.toString());
    return retval;
  }

  /**
   * The cache-usage tracker provider takes this factory.
   */
  @Provides
  @Singleton
  public static DirectoryReaderFactory provideDirectoryReaderFactory(DirectoryReaderFactoryImpl impl)
  {
    DirectoryReaderFactory retval = impl;
    log.debug("provideDirectoryReaderFactory: {}", retval.toString());
    return retval;
  }

  /**
   * getDataSource() is called once here, so the singleton blacklist keeps that one data source for
   * its whole life.
   */
  @Provides
  @Singleton
  public static DomainBlacklist provideDomainBlacklist(
      DomainBlacklistDataSourceFactory dataSourceFactory,
      SettingsStore sharedPrefsAPI)
  {
    DomainBlacklist retval =
        new DomainBlacklist(dataSourceFactory.getDataSource(), sharedPrefsAPI);
    log.debug("provideDomainBlacklist: {}", retval.toString());
    return retval;
  }

  /**
   * Registering on the EventBus is a side effect of providing. It happens when the binding is
   * first resolved, so if nothing depends on PreferencesStoreListener the listener is never
   * registered.
   */
  @Provides
  @Singleton
  public static PreferencesStoreListener provideMobolizeSharedPreferencesStoreListener(
      EventBus eventBus,
      MobolizeSharedPreferencesStoreListener storeListener)
  {
    log.debug("provideMobolizeSharedPreferencesStoreListener: {}",
        storeListener.toString());
    eventBus.register(storeListener);
    return storeListener;
  }

  /**
   * Builds the listener over the raw store, the shared defaults and the bus, and registers it on
   * the raw SharedPreferences. Android's SharedPreferences keeps only a weak reference to
   * registered listeners, so the singleton held by the component is what keeps this one reachable.
   */
  @Provides
  @Singleton
  public static SharedPreferences.OnSharedPreferenceChangeListener
  provideOnSharedPreferenceChangeListener(
      @Named("RawPreferences") SharedPreferences rawPreferences,
      @Named("RawPreferencesStore") APISharedPreferencesStore rawStore,
      PropertyBuilder defaults,
      EventBus eventBus)
  {
    SharedPreferences.OnSharedPreferenceChangeListener retval =
        new RawPreferencesChangeListener(rawStore, defaults, eventBus);
    rawPreferences.registerOnSharedPreferenceChangeListener(retval);
    log.debug("provideOnSharedPreferenceChangeListener: {}",
        retval.toString());
    return retval;
  }

  /**
   * Uses the SSID data source of the data-usage factory; not scoped to its own database.
   */
  @Provides
  @Singleton
  public static SsidStore provideSsidPreferences(
      DataUsageDataSourceFactory dataSourceFactory)
  {
    return new SsidStore(dataSourceFactory.getSsidDataSource());
  }

  /**
   * Binds CaptivePortalState to SSIDPreferencesImpl over SsidStore and SettingsStore. The single
   * instance reaches DataCompressionProxy through its SSID callback, as well as ProxyPlatform,
   * MitmDetectedAction, FeatureSetBundle and SessionTracker.
   */
  @Provides
  @Singleton
  public static CaptivePortalState provideSSIDPreferences(
      Context context,
      SsidStore ssidPreferencesStore,
      SettingsStore mobolizePrefs)
  {
    CaptivePortalState retval =
        new SSIDPreferencesImpl(context,
            ssidPreferencesStore,
            mobolizePrefs);
    log.debug("provideSSIDPreferences: {}", retval.toString());
    return retval;
  }

  @Provides
  @Singleton
  public static JsonParser providesJsonParser() {
    DefaultJsonParser parser = new DefaultJsonParser();
    log.debug("providesJsonParser: {}", parser.toString());
    return parser;
  }

  /**
   * Each dependency except ClientContext is bound in this module, so replacing one implementation
   * means changing only that provider; the factory receives them in its constructor's order.
   */
  @Provides
  @Singleton
  public static ResponseEventHandlerFactory provideResponseEventHandlerFactory(
      EventNotificationRegistry notificationPerformerFactory,
      BlockedTrafficNotificationTracker blockedTrafficNotificationTracker,
      BlockedTrafficNotifier blockedTrafficNotifier,
      BlockedTrafficTester blockedTrafficTester,
      BlockedTrafficNotificationFilterAPI blockedTrafficNotificationFilter,
      PauseListener clientController,
      ClientContext clientContext) {
    ResponseEventHandlerFactory retval =
        new ResponseEventHandlerFactory(notificationPerformerFactory,
            blockedTrafficNotificationTracker,
            blockedTrafficNotifier,
            blockedTrafficTester,
            blockedTrafficNotificationFilter,
            clientController, clientContext);
    log.debug("provideResponseEventHandlerFactory: {}", retval.toString());
    return retval;
  }

  /**
   * One registry is shared by the response-handler factory and the SIM-restriction and permission
   * notifiers.
   */
  @Provides
  @Singleton
  public static EventNotificationRegistry
  provideEventNotificationRegistry(SettingsStore mobolizePrefs) {
    EventNotificationRegistry retval =
        new EventNotificationRegistryImpl(mobolizePrefs);
    log.debug("provideEventNotificationRegistry: {}", retval.toString());
    return retval;
  }

  /**
   * The tracker is built over SettingsStore alone.
   */
  @Provides
  @Singleton
  public static BlockedTrafficNotificationTracker provideBlockedTrafficNotificationTracker(
      SettingsStore mobolizePrefs) {
    BlockedTrafficNotificationTracker retval =
        new BlockedTrafficNotificationTrackerImpl(mobolizePrefs);
    log.debug("provideBlockedTrafficNotificationTracker: {}",
        retval);
    return retval;
  }

  @Provides
  @Singleton
  public static BlockedTrafficNotifier provideBlockedTrafficNotifier(
      Context context) {
    BlockedTrafficNotifier retval = new BlockedTrafficNotifierImpl(context);
    log.debug("provideBlockedTrafficNotifer: {}", retval);
    return retval;
  }

  /**
   * CacheManagerAPI is resolved through the pass-through binding to CacheManagerBinding at the end
   * of this module.
   */
  @Provides
  @Singleton
  public static SimRestrictionNotifierAPI provideSimRestrictionNotifier(
      Context context, SettingsStore mobolizePrefs,
      EventNotificationRegistry eventNotificationRegistry,
      CacheManagerAPI cacheManager) {
    SimRestrictionNotifierAPI retval =
        new SimRestrictionNotifier(context, mobolizePrefs,
            eventNotificationRegistry,
            cacheManager);
    log.debug("provideSimRestrictionNotifier: {}", retval);
    return retval;
  }

  @Provides
  @Singleton
  public static PermissionNeededNotifierAPI providePermissionNeededNotifier(
      Context context, EventNotificationRegistry eventNotificationRegistry)
  {
    PermissionNeededNotifierAPI retval =
        new PermissionNeededNotifier(context,
            eventNotificationRegistry);
    log.debug("providePermissionNeededNotifier: {}", retval);
    return retval;
  }

  @Provides
  @Singleton
  public static BlockedTrafficTester provideBlockedTrafficTester()
  {
    BlockedTrafficTester retval =
        new BlockedTrafficTesterImpl();
    log.debug("provideBlockedTrafficTester: {}", retval);
    return retval;
  }

  @Provides
  @Singleton
  public static BlockedTrafficNotificationFilterAPI
  provideBlockedTrafficNotificationFilterAPI()
  {
    BlockedTrafficNotificationFilterAPI retval =
        new BlockedTrafficNotificationFilter();
    log.debug("provideBlockedTrafficNotificationFilterAPI: {}", retval);
    return retval;
  }

  /**
   * Builds the proxy platform, the largest assembly here, and returns it as ForegroundAppHandler.
   * Most arguments pass straight through.
   */
  @Provides
  @Singleton
  public static ForegroundAppHandler
  provideProxyPlatformAPI(
      Context context,
      PauseListener serviceController,
      CacheEngineContext cacheEngineContext,
      DataCompressionProxyManager dataCompressionProxyManager,
      ConnectionPolicy connDetailsMgr,
      CacheUsageStore usageDataDBIO,
      BandwidthEstimator connClassMgr,
      ProxyWorker proxyWorker,
      ProxyServiceManagerAPI proxyServiceManagerAPI,
      ProxyWorkerManager proxyWorkerManager,
      SettingsStore sharedPrefsAPI,
      DataUsageDataSourceFactory dataUsageDataSourceFactory,
      DataCompressionProxy dataCompressionProxy,
      DataCompressionProxyTestResults dataCompressionProxyTestResults,
      DataCompressionProxyNotificationState dcpNotificationState,
      ConnectionChangeEventSource connChangeEventSource,
      NetworkInfo2 networkInfo,
      RestrictNetworkFilter globalOptionsChecker,
      ServerQuotaManager serverQuotaManager,
      FileAccessor fileAccessor,
      CaptivePortalState ssidPreferences)
  {
    // Two arguments are derived here rather than injected: the data-usage data source pulled from
    // its factory, and a PlatformResources created from the context. Because the binding is a
    // singleton, each is made once.
    ForegroundAppHandler retval =
        new ProxyPlatform(
            context,
            serviceController,
            cacheEngineContext,
            dataCompressionProxyManager,
            connDetailsMgr,
            usageDataDBIO,
            connClassMgr,
            proxyWorker,
            proxyServiceManagerAPI,
            proxyWorkerManager,
            sharedPrefsAPI,
            dataUsageDataSourceFactory.getDataUsageDataSource(),
            dataCompressionProxy,
            dataCompressionProxyTestResults,
            dcpNotificationState,
            connChangeEventSource,
            networkInfo,
            globalOptionsChecker,
            new PlatformResources(context),
            serverQuotaManager, fileAccessor,
            ssidPreferences);

    log.debug("provideProxyPlatformAPI: {}", retval);
    return retval;
  }

  @Provides
  @Singleton
  public static UserActivityDetector provideUserActivityManager(
      Context context) {

    UserActivityDetector userActivity = new UserActivityDetector(context);
    log.debug("provideUserActivityManager: {}", userActivity);
    return userActivity;
  }

  /**
   * The quota manager takes the server-quota data source from the data-usage factory together with
   * SettingsStore.
   */
  @Provides
  @Singleton
  public static ServerQuotaManager provideServerQuotaManager(
      DataUsageDataSourceFactory dataUsageDataSourceFactory, SettingsStore mobolizePrefs) {
    ServerQuotaManager serverQuotaImpl = new ServerQuotaManagerImpl(
        dataUsageDataSourceFactory.getServerQuotaDataSource(), mobolizePrefs);
    log.debug("provideServerQuotaManager: {}", serverQuotaImpl);
    return serverQuotaImpl;
  }

  /**
   * Unscoped: every injection point gets a new NetworkDetails, with a fresh NetworkInfoReader and
   * NetworkDetailsHelper, and none of them are shared.
   */
  @Provides
  public static NetworkDetails provideNetworkDetails()
  {
    return new NetworkDetails(new NetworkInfoReader(),
        new NetworkDetailsHelper());
  }

  /**
   * Uses the IoIntervals bound just below. Dagger resolves providers by dependency, not by
   * their order in this file.
   */
  @Provides
  @Singleton
  public static Scheduler provideMmcIoScheduler(Clock clock, IoIntervals ioIntervals, SettingsStore mobolizePrefs) {
    Scheduler retval = new Scheduler(clock, ioIntervals, mobolizePrefs);
    log.debug("provideMmcIoScheduler: {}", retval);
    return retval;
  }

  @Provides
  @Singleton
  public static IoIntervals provideMmcIoIntervals(SettingsStore mobolizePrefs) {
    IoIntervals retval = new MmcIoIntervalsImpl(mobolizePrefs);
    log.debug("provideMmcIoIntervals: {}", retval);
    return retval;
  }

  @Provides
  @Singleton
  public static UtilHelper provideUtilHelper() {
    return new UtilHelper();
  }

  /**
   * Binds the MITM action to MitmDetectedAction, which shares the singleton CaptivePortalState.
   */
  @Provides
  @Singleton
  public static MitmBaseAction provideMitmEngine(Context context, CaptivePortalState ssidPreferences)
  {
    return new MitmDetectedAction(context, ssidPreferences);
  }

  @Provides
  @Singleton
  public static DataListener provideGpsLocation(
      Context context) {
    DataListener retval = new GpsLocation(context);
    log.debug("provideGpsLocation: {}", retval);
    return retval;
  }

  /**
   * Combines the directory reader factory with the cache-usage data source; the data source is
   * taken once, when the singleton is built.
   */
  @Provides
  @Singleton
  public static CacheUsageTracker
  provideCacheUsageTracker(
      DirectoryReaderFactory directoryReaderFactory,
      CacheUsageDataSourceFactory cacheUsageDataFactory)
  {
    return new ThreadedCacheUsage(directoryReaderFactory,
        cacheUsageDataFactory.getDataSource());
  }

  /**
   * NetworkUtils is exposed as PrHelper; TrialSurveyManager takes it under that type.
   */
  @Provides
  @Singleton
  public static PrHelper provideNetworkUtils(Context context) {
    return new NetworkUtils(context);
  }

  @Provides
  @Singleton
  public static FeatureSetBundle provideFeatureSetBundle(
      SettingsStore mobolizePrefs, CaptivePortalState ssidPreferences) {
    return new FeatureSetBundle(mobolizePrefs, ssidPreferences);
  }

  @Provides
  @Singleton
  public static StatsCollector provideStatsCollector() {
    return new ProxyStatsCollector();
  }

  /**
   * Combines SettingsStore, the ObjectStoreManager, the PrHelper and a NotificationScheduler from
   * the graph.
   */
  @Provides
  @Singleton
  public static TrialSurveyManager provideTrialSurveyManager(SettingsStore mobolizePrefs, NotificationScheduler notificationScheduler, ObjectStoreManager objectStore, PrHelper networkUtils) {
    return new TrialSurveyManager(mobolizePrefs, notificationScheduler, objectStore, networkUtils);
  }

  @Provides
  @Singleton
  public static PlatformRestrictions
  providePlatformRestrictions(PlatformRestrictionsPolicy platformRestrictionsPolicy) {
    return platformRestrictionsPolicy;
  }

  @Provides
  @Singleton
  public static CacheManagerAPI
  provideCacheManagerBinding(CacheManagerBinding cacheManagerBinding) {
    return cacheManagerBinding;
  }

  /**
   * The method name refers to a stats recorder, but the binding type is NetworkMonitor;
   * ProxyStatsRecorder is exposed under it.
   */
  @Provides
  @Singleton
  public static NetworkMonitor
  provideProxyStatsRecorder(ProxyStatsRecorder dataUsageStoreBackedStatsRecorder) {
    return dataUsageStoreBackedStatsRecorder;
  }

  /**
   * The module's logger under the name CacheUsageStoreFactory uses.
   */
  static final Logger LOGGER = log;

  @Provides
  @Singleton
  public static SessionTracker provideSessionTracker(
      SettingsStore mobolizePrefs, CaptivePortalState ssidPreferences)
  {
    SessionTracker retval = new SessionTracker(mobolizePrefs, ssidPreferences);
    log.debug("provideSessionTracker: {}", retval);
    return retval;
  }

  /**
   * Registering on the EventBus is a side effect of providing, as for the store listener above:
   * the cache settings service hears each setting change through the returned listener.
   */
  @Provides
  @Singleton
  public static SharedPreferencesStoreListener provideSharedPreferencesStoreListener(
      EventBus eventBus,
      CacheSettingsService cacheSettingsService)
  {
    // The method reference needs SharedPreferencesStoreListener to have a single abstract method;
    // each event it receives is forwarded to cacheSettingsService.onEvent. The log line prints the
    // service, not the listener.
    SharedPreferencesStoreListener retval = cacheSettingsService::onEvent;
    eventBus.register(retval);
    log.debug("provideSharedPreferencesStoreListener: {}", cacheSettingsService);
    return retval;
  }

  /**
   * Hands each config to the bitrate store: accounts unused for longer than the config's
   * cache-usage age become eviction candidates.
   */
  class BitrateConfigListener implements ConfigListener {
    /**
     * The store whose maximum last-access age this listener sets.
     */
    private final ProxyBitrateStore bitrateStore;

    BitrateConfigListener(ProxyBitrateStore bitrateStore)
    {
      this.bitrateStore = bitrateStore;
    }

    /**
     * Reads the age from the global section of each config it receives, so the store always holds
     * the value from the most recent config applied.
     */
    @Override
    public void applyConfig(ConfigHolder configHolder)
    {
      bitrateStore.setMaxLastAccessAgeSeconds(
          configHolder.getConfig().getGlobal().getCacheUsageMaxLastAccessTimeAgeSeconds());
    }
  }

  /**
   * Drops the bitrate store's account of an app that is removed (the status's code is its uid).
   */
  class BitrateEventListener extends PackageChangeListener {
    /**
     * The store from which removed apps' accounts are dropped.
     */
    private final ProxyBitrateStore bitrateStore;

    BitrateEventListener(ProxyBitrateStore bitrateStore)
    {
      this.bitrateStore = bitrateStore;
    }

    @Override
    public void onPackageChanged(ServiceStatus status)
    {
      // Boolean.FALSE.equals tolerates a null flag: with getEnabled() false the account for
      // getCode() is removed; with true or null nothing happens.
      if (Boolean.FALSE.equals(status.getEnabled())) {
        bitrateStore.removeAccount(status.getCode());
      }
    }
  }

}
