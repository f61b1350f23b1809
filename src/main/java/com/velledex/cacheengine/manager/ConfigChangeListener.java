package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.settings.Callback;
import com.velledex.support.ConfigUpdateEvent;

/**
 * Reacts to each configuration update. Registered as a MoboConfigInstance callback, it is handed
 * every newly loaded config as a ConfigUpdateEvent.
 */
public abstract class ConfigChangeListener implements Callback<MoboConfig> {

    public abstract void onConfigChanged(ConfigUpdateEvent cfg);

    @Override
    public void callback(MoboConfig config) {
        onConfigChanged(new ConfigUpdateEvent(config));
    }
}
