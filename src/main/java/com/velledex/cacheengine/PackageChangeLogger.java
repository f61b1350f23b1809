package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.cacheengine.manager.PackageChangeListener;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.GlobalConfigConsumer;
import com.velledex.support.PackageChangeEvent;

final class PackageChangeLogger extends PackageChangeListener {
  final CacheEngineModule module;
  final GlobalConfigConsumer globalConsumer;

  PackageChangeLogger(CacheEngineModule aThis,
      GlobalConfigConsumer globalConsumer)
  {
    this.module = aThis;
    this.globalConsumer = globalConsumer;
  }

  /**
   * The event carries no config, so the consumer gets the global section of the current
   * MoboConfigInstance. This runs for both installs and removals.
   */
  @Override public void onPackageChanged(PackageChangeEvent status) {
    GlobalConfig globalCfg =
        MoboConfigInstance.get().getGlobal();
    Log.w("PackageManager", "App " +
        (status.isInstalled() ? "installed: " : "removed: ") +
        status.getPackageName());
    globalConsumer.consume(globalCfg);
  }
}
