/*
 * On each config update, passes the new global config to the GlobalConfigListener and then has
 * DataCompressionProxyManager recompute the DCP config for the engine context's current network.
 * updateDcpConfig receives the listener only after the listener has taken the new global config.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ConfigChangeListener;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.global.GlobalConfigListener;
import com.velledex.support.ConfigUpdateEvent;
import com.velledex.settings.SettingsStore;

final class ConfigUpdateListener extends ConfigChangeListener {
  final CacheEngineModule module;
  final GlobalConfigListener globalListener;
  final DataCompressionProxyManager manager;
  final CacheEngineContext engineContext;
  final SettingsStore settings;

  ConfigUpdateListener(CacheEngineModule aThis,
      GlobalConfigListener globalListener, DataCompressionProxyManager manager,
      CacheEngineContext engineContext, SettingsStore settings)
  {
    this.module = aThis;
    this.globalListener = globalListener;
    this.manager = manager;
    this.engineContext = engineContext;
    this.settings = settings;
  }

  /**
   * The current network is read when the event arrives, not when this listener is constructed.
   */
  @Override public final void onConfigChanged(final ConfigUpdateEvent cfg) {
    GlobalConfig globalCfg = cfg.getConfig().getGlobal();
    globalListener.applyGlobalConfig(globalCfg);
    manager.updateDcpConfig(engineContext.getCurrentNetwork(),
        settings, globalListener);
  }

}
