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

/**
 * Built by its factory (ReminderType) with the engine's collaborators. Nothing in the tree calls
 * members on it or uses the factory yet, so it holds no state.
 */
public class ReminderHandler {
  public ReminderHandler(
      Context context,
      NetworkInfoProvider networkInfoProvider,
      ConnectivityMonitor connectivityMonitor,
      ClientContext clientContext,
      SettingsStore settingsStore,
      AppWatcher aw,
      ObjectStoreManager objectStoreManager,
      TelephonyManager2 telephonyManager,
      DataUsageDataSourceFactory dataUsageDataSourceFactory,
      DataUsageIntermediateStorage usageDataSource,
      ProxyServer proxyServer,
      ConnectionPolicy connectionPolicy,
      DomainBlacklist domainBlacklist,
      EventBus eventBus,
      CarrierSettings carrierSettings,
      DomainBlacklistUpdater domainBlacklistUpdater,
      JsonParser jsonParser,
      NetworkInfo2 networkInfo2,
      ServerQuotaManager serverQuotaManager,
      MmcClient mmcClient,
      Scheduler scheduler,
      IoIntervals ioIntervals,
      CacheManager cacheManager,
      MitmBaseAction mitmBaseAction,
      CacheUsageTracker cacheService,
      PayloadSerializer payloadSerializer,
      PrHelper prHelper,
      FeatureManager featureManager,
      TrialSurveyManager trialSurveyManager) {
  }
}
