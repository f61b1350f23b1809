/*
 * Builds ReminderHandler objects for Dagger, holding one Provider for each constructor argument.
 * The constructor and create only store the providers, so building this factory creates none of
 * the dependencies. Each get() asks every provider for a value and passes the 29 results
 * positionally to a new ReminderHandler. Every call therefore returns a fresh handler, while the
 * scope of each provider's binding decides whether its dependency is shared between handlers.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cacheengine.manager.AppWatcher;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.CarrierSettings;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;
import com.velledex.common.client.ClientContext;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.PrHelper;
import com.velledex.cache.ServerQuotaManager;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.json.JsonParser;
import com.velledex.managementconsole.ConnectivityMonitor;
import com.velledex.managementconsole.IoIntervals;
import com.velledex.managementconsole.MmcClient;
import com.velledex.managementconsole.PayloadSerializer;
import com.velledex.managementconsole.Scheduler;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReminderType implements Factory<ReminderHandler> {
  /**
   * The fields hold providers, not values, in ReminderHandler's argument order. A value is taken
   * from each one only inside get().
   */
  private final Provider<Context> contextProvider;

  private final Provider<NetworkInfoProvider> networkInfoProvider;

  private final Provider<ConnectivityMonitor> connectivityMonitorProvider;

  private final Provider<ClientContext> clientContextProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  /**
   * Supplies AppWatcher, the sixth argument.
   */
  private final Provider<AppWatcher> awProvider;

  private final Provider<ObjectStoreManager> objectStoreManagerProvider;

  private final Provider<TelephonyManager2> telephonyManagerProvider;

  private final Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider;

  /**
   * Supplies DataUsageIntermediateStorage, the tenth argument, which comes right after the
   * DataUsageDataSourceFactory.
   */
  private final Provider<DataUsageIntermediateStorage> usageDataSourceProvider;

  private final Provider<ProxyServer> proxyServerProvider;

  private final Provider<ConnectionPolicy> connectionPolicyProvider;

  private final Provider<DomainBlacklist> domainBlacklistProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<CarrierSettings> carrierSettingsProvider;

  /**
   * DomainBlacklist and its updater are arguments 13 and 16, with EventBus and CarrierSettings
   * between them.
   */
  private final Provider<DomainBlacklistUpdater> domainBlacklistUpdaterProvider;

  private final Provider<JsonParser> jsonParserProvider;

  /**
   * NetworkInfo2 and NetworkInfoProvider are separate types and separate arguments, the eighteenth
   * and the second.
   */
  private final Provider<NetworkInfo2> networkInfo2Provider;

  private final Provider<ServerQuotaManager> serverQuotaManagerProvider;

  private final Provider<MmcClient> mmcClientProvider;

  /**
   * MmcClient, Scheduler, IoIntervals and PayloadSerializer, all from the management-console
   * package, are arguments 20 to 22 and 26.
   */
  private final Provider<Scheduler> schedulerProvider;

  private final Provider<IoIntervals> ioIntervalsProvider;

  private final Provider<CacheManager> cacheManagerProvider;

  private final Provider<MitmBaseAction> mitmBaseActionProvider;

  /**
   * Supplies CacheUsageTracker, the twenty-fifth argument.
   */
  private final Provider<CacheUsageTracker> cacheServiceProvider;

  private final Provider<PayloadSerializer> payloadSerializerProvider;

  private final Provider<PrHelper> prHelperProvider;

  /**
   * Supplies the FeatureManager with the settings-backed feature toggles. It is requested again on
   * every get(), so each new handler receives whatever instance the binding yields at that moment.
   */
  private final Provider<FeatureManager> featureManagerProvider;

  private final Provider<TrialSurveyManager> trialSurveyManagerProvider;

  /**
   * Private, so create is the only way to build one. It stores the providers without calling any
   * of them.
   */
  private ReminderType(
      Provider<Context> contextProvider,
      Provider<NetworkInfoProvider> networkInfoProvider,
      Provider<ConnectivityMonitor> connectivityMonitorProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<SettingsStore> settingsStoreProvider,
      Provider<AppWatcher> awProvider,
      Provider<ObjectStoreManager> objectStoreManagerProvider,
      Provider<TelephonyManager2> telephonyManagerProvider,
      Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider,
      Provider<DataUsageIntermediateStorage> usageDataSourceProvider,
      Provider<ProxyServer> proxyServerProvider,
      Provider<ConnectionPolicy> connectionPolicyProvider,
      Provider<DomainBlacklist> domainBlacklistProvider,
      Provider<EventBus> eventBusProvider,
      Provider<CarrierSettings> carrierSettingsProvider,
      Provider<DomainBlacklistUpdater> domainBlacklistUpdaterProvider,
      Provider<JsonParser> jsonParserProvider,
      Provider<NetworkInfo2> networkInfo2Provider,
      Provider<ServerQuotaManager> serverQuotaManagerProvider,
      Provider<MmcClient> mmcClientProvider,
      Provider<Scheduler> schedulerProvider,
      Provider<IoIntervals> ioIntervalsProvider,
      Provider<CacheManager> cacheManagerProvider,
      Provider<MitmBaseAction> mitmBaseActionProvider,
      Provider<CacheUsageTracker> cacheServiceProvider,
      Provider<PayloadSerializer> payloadSerializerProvider,
      Provider<PrHelper> prHelperProvider,
      Provider<FeatureManager> featureManagerProvider,
      Provider<TrialSurveyManager> trialSurveyManagerProvider) {
    // Each parameter goes into the field of the same type with no checks. A null provider
    // therefore shows up only as a NullPointerException when get() calls it.
    this.contextProvider = contextProvider;
    this.networkInfoProvider = networkInfoProvider;
    this.connectivityMonitorProvider = connectivityMonitorProvider;
    this.clientContextProvider = clientContextProvider;
    this.settingsStoreProvider = settingsStoreProvider;
    this.awProvider = awProvider;
    this.objectStoreManagerProvider = objectStoreManagerProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
    this.usageDataSourceProvider = usageDataSourceProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.connectionPolicyProvider = connectionPolicyProvider;
    this.domainBlacklistProvider = domainBlacklistProvider;
    this.eventBusProvider = eventBusProvider;
    this.carrierSettingsProvider = carrierSettingsProvider;
    this.domainBlacklistUpdaterProvider = domainBlacklistUpdaterProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.networkInfo2Provider = networkInfo2Provider;
    this.serverQuotaManagerProvider = serverQuotaManagerProvider;
    this.mmcClientProvider = mmcClientProvider;
    this.schedulerProvider = schedulerProvider;
    this.ioIntervalsProvider = ioIntervalsProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.mitmBaseActionProvider = mitmBaseActionProvider;
    this.cacheServiceProvider = cacheServiceProvider;
    this.payloadSerializerProvider = payloadSerializerProvider;
    this.prHelperProvider = prHelperProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.trialSurveyManagerProvider = trialSurveyManagerProvider;
  }

  /**
   * Dagger's Factory extends Provider, so callers obtain a handler through get() like any other
   * provider.
   */
  @Override
  public ReminderHandler get() {
    // Providers are called in argument order, so any side effects of creating dependencies happen
    // in that order. A provider that throws aborts the call before the handler exists. This class
    // keeps no reference to what it returns, so repeated calls build separate handlers.
    return new ReminderHandler(
        contextProvider.get(),
        networkInfoProvider.get(),
        connectivityMonitorProvider.get(),
        clientContextProvider.get(),
        settingsStoreProvider.get(),
        awProvider.get(),
        objectStoreManagerProvider.get(),
        telephonyManagerProvider.get(),
        dataUsageDataSourceFactoryProvider.get(),
        usageDataSourceProvider.get(),
        proxyServerProvider.get(),
        connectionPolicyProvider.get(),
        domainBlacklistProvider.get(),
        eventBusProvider.get(),
        carrierSettingsProvider.get(),
        domainBlacklistUpdaterProvider.get(),
        jsonParserProvider.get(),
        networkInfo2Provider.get(),
        serverQuotaManagerProvider.get(),
        mmcClientProvider.get(),
        schedulerProvider.get(),
        ioIntervalsProvider.get(),
        cacheManagerProvider.get(),
        mitmBaseActionProvider.get(),
        cacheServiceProvider.get(),
        payloadSerializerProvider.get(),
        prHelperProvider.get(),
        featureManagerProvider.get(),
        trialSurveyManagerProvider.get());
  }

  /**
   * Takes the same parameters as the constructor, in the same order. All 29 provider types differ,
   * so passing two arguments in the wrong order fails to compile instead of silently swapping
   * dependencies.
   */
  public static ReminderType create(
      Provider<Context> contextProvider,
      Provider<NetworkInfoProvider> networkInfoProvider,
      Provider<ConnectivityMonitor> connectivityMonitorProvider,
      Provider<ClientContext> clientContextProvider,
      Provider<SettingsStore> settingsStoreProvider,
      Provider<AppWatcher> awProvider,
      Provider<ObjectStoreManager> objectStoreManagerProvider,
      Provider<TelephonyManager2> telephonyManagerProvider,
      Provider<DataUsageDataSourceFactory> dataUsageDataSourceFactoryProvider,
      Provider<DataUsageIntermediateStorage> usageDataSourceProvider,
      Provider<ProxyServer> proxyServerProvider,
      Provider<ConnectionPolicy> connectionPolicyProvider,
      Provider<DomainBlacklist> domainBlacklistProvider,
      Provider<EventBus> eventBusProvider,
      Provider<CarrierSettings> carrierSettingsProvider,
      Provider<DomainBlacklistUpdater> domainBlacklistUpdaterProvider,
      Provider<JsonParser> jsonParserProvider,
      Provider<NetworkInfo2> networkInfo2Provider,
      Provider<ServerQuotaManager> serverQuotaManagerProvider,
      Provider<MmcClient> mmcClientProvider,
      Provider<Scheduler> schedulerProvider,
      Provider<IoIntervals> ioIntervalsProvider,
      Provider<CacheManager> cacheManagerProvider,
      Provider<MitmBaseAction> mitmBaseActionProvider,
      Provider<CacheUsageTracker> cacheServiceProvider,
      Provider<PayloadSerializer> payloadSerializerProvider,
      Provider<PrHelper> prHelperProvider,
      Provider<FeatureManager> featureManagerProvider,
      Provider<TrialSurveyManager> trialSurveyManagerProvider) {
    // Passes the providers through untouched; none of them is called until get().
    return new ReminderType(
        contextProvider,
        networkInfoProvider,
        connectivityMonitorProvider,
        clientContextProvider,
        settingsStoreProvider,
        awProvider,
        objectStoreManagerProvider,
        telephonyManagerProvider,
        dataUsageDataSourceFactoryProvider,
        usageDataSourceProvider,
        proxyServerProvider,
        connectionPolicyProvider,
        domainBlacklistProvider,
        eventBusProvider,
        carrierSettingsProvider,
        domainBlacklistUpdaterProvider,
        jsonParserProvider,
        networkInfo2Provider,
        serverQuotaManagerProvider,
        mmcClientProvider,
        schedulerProvider,
        ioIntervalsProvider,
        cacheManagerProvider,
        mitmBaseActionProvider,
        cacheServiceProvider,
        payloadSerializerProvider,
        prHelperProvider,
        featureManagerProvider,
        trialSurveyManagerProvider);
  }
}
