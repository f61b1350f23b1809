package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.settings.Callback;
import com.velledex.settings.ConfigHolder;
import com.velledex.support.ConfigUpdateEvent;

/**
 * Reacts to each configuration update, handed as a ConfigUpdateEvent: as a MoboConfigInstance
 * callback, or on the event bus, where each newly loaded config is posted as a ConfigHolder.
 */
public abstract class ConfigChangeListener implements Callback<MoboConfig>, OptimizationLevelManager {

    public abstract void onConfigChanged(ConfigUpdateEvent cfg);

    @Override
    public void callback(MoboConfig config) {
        onConfigChanged(new ConfigUpdateEvent(config));
    }

    @Override
    public void setConfigHolder(ConfigHolder configHolder) {
        onConfigChanged(new ConfigUpdateEvent(configHolder.getConfig()));
    }
}
