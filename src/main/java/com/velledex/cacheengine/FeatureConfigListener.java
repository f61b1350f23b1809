package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ConfigChangeListener;
import com.velledex.support.ConfigUpdateEvent;

final class FeatureConfigListener extends ConfigChangeListener {
  final CacheEngineModule module;
  final FeatureManager features;

  FeatureConfigListener(CacheEngineModule aThis,
                                 FeatureManager features) {
    this.module = aThis;
    this.features = features;
  }
  /**
   * Every config update re-applies the stored bonding policy with the new config's values, or
   * resets it when the new config lacks it.
   */
  @Override public void onConfigChanged(ConfigUpdateEvent cfg) {
    features.applyBondingPolicy();
  }
}
