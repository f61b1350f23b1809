package com.velledex.settings;

import com.velledex.cache.EventBus;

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
}
