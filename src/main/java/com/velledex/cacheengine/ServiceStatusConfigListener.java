/*
 * On each package change, refreshes the GlobalConfigListener and then has
 * DataCompressionProxyManager recompute the DCP config for the engine context's current network.
 * It is the same second step ConfigUpdateListener takes, but triggered by a package change. The
 * ServiceStatus argument is not read, so any change causes a full refresh.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ServiceStatusManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.global.GlobalConfigListener;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.ServiceStatus;

final class ServiceStatusConfigListener extends ServiceStatusManager {
  final CacheEngineModule module;
  final GlobalConfigListener globalListener;
  final DataCompressionProxyManager manager;
  final CacheEngineContext engineContext;
  final SettingsStore settings;

  ServiceStatusConfigListener(CacheEngineModule aThis,
      GlobalConfigListener globalListener, DataCompressionProxyManager manager,
      CacheEngineContext engineContext, SettingsStore settings)
  {
    this.module = aThis;
    this.globalListener = globalListener;
    this.manager = manager;
    this.engineContext = engineContext;
    this.settings = settings;
  }

  @Override
  public final void onPackageChanged(final ServiceStatus status) {
    globalListener.refresh();
    manager.updateDcpConfig(engineContext.getCurrentNetwork(),
        settings, globalListener);

  }

}
