package com.velledex.settings;

import com.velledex.core.PreferenceChange;

/**
 * Posted on the EventBus when a setting changes: its key and the value it now reads as.
 */
public class SettingsChangedEvent extends PreferenceChange {

    public SettingsChangedEvent(String key, Object value) {
        super(key, value);
    }

    public String getKey() {
        return key;
    }
}
