package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.SettingsChangedEvent;

/**
 * Keeps one setting applied: initialize() applies its current value, and each change of that key
 * heard on the event bus applies it again.
 */
public abstract class ProcReaderManager {
    protected final String key;

    protected ProcReaderManager(String key) {
        this.key = key;
    }

    public final void initialize() {
        onSettingChanged();
    }

    @Subscribe
    public final void onSettingsChanged(SettingsChangedEvent event) {
        if (key.equals(event.getKey())) {
            onSettingChanged();
        }
    }

    protected abstract void onSettingChanged();
}
