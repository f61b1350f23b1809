package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ConfigListener;
import com.velledex.settings.ConfigHolder;

/**
 * Registered on the event bus by ContextFactory: each new config re-applies the stored bonding
 * policy with the config's values, or resets the policy when the config lacks it.
 */
final class CacheEngineModule$11 implements ConfigListener {
  final CacheEngineModule module;
  final FeatureManager features;

  CacheEngineModule$11(CacheEngineModule module, FeatureManager features) {
    this.module = module;
    this.features = features;
  }

  @Override
  public void applyConfig(ConfigHolder configHolder) {
    features.applyBondingPolicy();
  }
}
