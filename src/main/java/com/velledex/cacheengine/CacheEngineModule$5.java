package com.velledex.cacheengine;

import com.velledex.account.AccountDataSource;
import com.velledex.cacheengine.manager.ServiceStatusManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.ServiceStatus;
import com.velledex.settings.SettingsStore;

/**
 * Built by OptimizationLevelApiFactory: on each app installed or removed the optimization level
 * refreshes from the config section it holds, and the DCP forwarding config of the current
 * network is rebuilt.
 */
final class CacheEngineModule$5 extends ServiceStatusManager {
  final CacheEngineModule module;
  final AccountDataSource optimizationLevel;
  final DataCompressionProxyManager manager;
  final NetworkInfoProvider networkInfoProvider;
  final SettingsStore settings;

  CacheEngineModule$5(CacheEngineModule module, AccountDataSource optimizationLevel,
      DataCompressionProxyManager manager, NetworkInfoProvider networkInfoProvider,
      SettingsStore settings) {
    this.module = module;
    this.optimizationLevel = optimizationLevel;
    this.manager = manager;
    this.networkInfoProvider = networkInfoProvider;
    this.settings = settings;
  }

  @Override
  public void onPackageChanged(ServiceStatus status) {
    optimizationLevel.refresh();
    manager.updateDcpConfig(networkInfoProvider.getCurrentNetwork(), settings, optimizationLevel);
  }
}
