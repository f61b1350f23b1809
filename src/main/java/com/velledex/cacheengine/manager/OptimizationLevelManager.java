package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.ConfigHolder;

/**
 * Keeps the effective optimization level in step with the config; hears each new config on the
 * event bus.
 */
public interface OptimizationLevelManager {

    @Subscribe
    void setConfigHolder(ConfigHolder configHolder);
}
