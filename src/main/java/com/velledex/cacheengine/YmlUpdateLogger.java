/*
 * Logs a warning for each config update, then applies that update's global config to the consumer.
 * The log call comes first, so it is written even if applying the config throws.
 */
package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.cacheengine.manager.ConfigChangeListener;
import com.velledex.common.config.GlobalConfig;
import com.velledex.global.GlobalConfigListener;
import com.velledex.support.ConfigUpdateEvent;

final class YmlUpdateLogger extends ConfigChangeListener {
  final CacheEngineModule module;
  final GlobalConfigListener globalConsumer;

  YmlUpdateLogger(CacheEngineModule aThis,
      GlobalConfigListener globalConsumer)
  {
    this.module = aThis;
    this.globalConsumer = globalConsumer;
  }

  @Override public void onConfigChanged(ConfigUpdateEvent cfg) {
    GlobalConfig globalCfg = cfg.getConfig().getGlobal();
    Log.w("MoboConfig", "Received YML update");
    globalConsumer.applyGlobalConfig(globalCfg);
  }
}
