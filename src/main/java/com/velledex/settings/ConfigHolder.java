/*
 * Immutable wrapper that carries one MoboConfig reference through its public field or its getter.
 */
package com.velledex.settings;

import com.velledex.common.config.MoboConfig;

public final class ConfigHolder {
    public final MoboConfig config;

    public ConfigHolder(MoboConfig config) {
        this.config = config;
    }

    public final MoboConfig getConfig() {
        return config;
    }
}
