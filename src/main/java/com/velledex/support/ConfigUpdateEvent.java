package com.velledex.support;

import com.velledex.common.config.MoboConfig;

/** A new configuration that has just been loaded. */
public final class ConfigUpdateEvent {
    private final MoboConfig config;

    public ConfigUpdateEvent(MoboConfig config) {
        this.config = config;
    }

    public MoboConfig getConfig() {
        return config;
    }
}
