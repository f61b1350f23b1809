package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.SettingsChangedEvent;

/**
 * Hears, on the event bus, each change of a stored setting; the module registers the cache
 * settings service through it.
 */
public interface SharedPreferencesStoreListener {

    @Subscribe
    void onEvent(SettingsChangedEvent event);
}
