/*
 * On each package change, logs a warning naming the app as installed or removed, then re-applies
 * the current global config to the consumer. The config comes from the process-wide
 * MoboConfigInstance, because the ServiceStatus argument carries none.
 */
package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.cacheengine.manager.PackageChangeListener;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.global.GlobalConfigListener;
import com.velledex.settings.ServiceStatus;

final class PackageChangeLogger extends PackageChangeListener {
  final CacheEngineModule module;
  final GlobalConfigListener globalConsumer;

  PackageChangeLogger(CacheEngineModule aThis,
      GlobalConfigListener globalConsumer)
  {
    this.module = aThis;
    this.globalConsumer = globalConsumer;
  }

  @Override public void onPackageChanged(ServiceStatus status) {
    GlobalConfig globalCfg =
        MoboConfigInstance.get().getGlobal();
    Log.w("PackageManager", "App " +
        (status.getEnabled() ? "installed: " : "removed: ") +
        status.getName());
    globalConsumer.applyGlobalConfig(globalCfg);
  }
}
