package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.cacheengine.manager.ConfigChangeListener;
import com.velledex.common.config.GlobalConfig;
import com.velledex.core.GlobalConfigConsumer;
import com.velledex.support.ConfigUpdateEvent;

final class YmlUpdateLogger extends ConfigChangeListener {
  final CacheEngineModule module;
  final GlobalConfigConsumer globalConsumer;

  YmlUpdateLogger(CacheEngineModule aThis,
      GlobalConfigConsumer globalConsumer)
  {
    this.module = aThis;
    this.globalConsumer = globalConsumer;
  }

  /**
   * Logs the update at warning level under the "MoboConfig" tag. Then passes only the global
   * section of the new config to the consumer.
   */
  @Override public void onConfigChanged(ConfigUpdateEvent cfg) {
    GlobalConfig globalCfg = cfg.getConfig().getGlobal();
    Log.w("MoboConfig", "Received YML update");
    globalConsumer.consume(globalCfg);
  }
}
