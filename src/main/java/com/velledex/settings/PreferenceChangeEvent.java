package com.velledex.settings;

/**
 * A setting's change, read from the store: the stored value, or the default when none is stored.
 */
public class PreferenceChangeEvent extends SettingsChangedEvent {

    public PreferenceChangeEvent(PreferenceBinder store, String key, PropertyBuilder defaults) {
        super(key, store.contains(key) ? store.get(key) : defaults.get(key));
    }
}
