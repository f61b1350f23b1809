package com.velledex.settings;

import com.velledex.cache.EventBus;
import com.velledex.common.config.MoboConfig;

/**
 * The user's settings: the store, the defaults and the bus their changes go out on.
 */
public class UserSettings {
    private final SettingsStore settings;
    private final PropertyBuilder defaults;
    private final EventBus eventBus;

    public UserSettings(SettingsStore settings, PropertyBuilder defaults, EventBus eventBus) {
        this.settings = settings;
        this.defaults = defaults;
        this.eventBus = eventBus;
    }

    /** Announces a newly loaded config on the bus, as the ConfigHolder its listeners take. */
    public void postConfig(MoboConfig config) {
        eventBus.post(new ConfigHolder(config));
    }
}
