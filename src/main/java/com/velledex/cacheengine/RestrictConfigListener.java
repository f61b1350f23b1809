/*
 * Forwards the global section of each config update to RestrictNetworkFilter.applyGlobalConfig;
 * the filter is the only state this listener touches.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ConfigChangeListener;
import com.velledex.proxy.RestrictNetworkFilter;
import com.velledex.support.ConfigUpdateEvent;

final class RestrictConfigListener extends ConfigChangeListener {
  final CacheEngineModule module;
  final RestrictNetworkFilter filter;

  RestrictConfigListener(CacheEngineModule aThis,
                                   RestrictNetworkFilter filter)
  {
    this.module = aThis;
    this.filter = filter;
  }

  @Override public final void onConfigChanged(ConfigUpdateEvent cfg) {
    filter.applyGlobalConfig(cfg.getConfig().getGlobal());
  }
}
