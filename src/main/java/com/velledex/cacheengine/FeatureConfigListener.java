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
   * Every config update reloads all four parts, starting with config, then policies, rules and
   * limits.
   */
  @Override public void onConfigChanged(ConfigUpdateEvent cfg) {
    features.reloadConfig();
    features.reloadPolicies();
    features.reloadRules();
    features.reloadLimits();
  }
}
