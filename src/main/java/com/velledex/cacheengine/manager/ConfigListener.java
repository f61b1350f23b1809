package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.ConfigHolder;

/** Hears, on the event bus, each newly loaded config, wrapped in a ConfigHolder. */
public interface ConfigListener {

    @Subscribe
    void applyConfig(ConfigHolder configHolder);
}
