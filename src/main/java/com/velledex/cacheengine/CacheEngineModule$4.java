package com.velledex.cacheengine;

import com.velledex.account.AccountDataSource;
import com.velledex.cacheengine.manager.OptimizationLevelManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.ConfigHolder;
import com.velledex.settings.SettingsStore;

/**
 * Built by OptimizationLevelApiFactory: each config sets the network types that may be optimized,
 * then rebuilds the DCP forwarding config of the current network under it.
 */
final class CacheEngineModule$4 implements OptimizationLevelManager {
  final CacheEngineModule module;
  final AccountDataSource optimizationLevel;
  final DataCompressionProxyManager manager;
  final NetworkInfoProvider networkInfoProvider;
  final SettingsStore settings;

  CacheEngineModule$4(CacheEngineModule module, AccountDataSource optimizationLevel,
      DataCompressionProxyManager manager, NetworkInfoProvider networkInfoProvider,
      SettingsStore settings) {
    this.module = module;
    this.optimizationLevel = optimizationLevel;
    this.manager = manager;
    this.networkInfoProvider = networkInfoProvider;
    this.settings = settings;
  }

  @Override
  public void setConfigHolder(ConfigHolder configHolder) {
    optimizationLevel.applyGlobalConfig(configHolder.getConfig().getGlobal());
    manager.updateDcpConfig(networkInfoProvider.getCurrentNetwork(), settings, optimizationLevel);
  }
}
