package com.velledex.settings;

import com.velledex.support.MobolizePreferenceDefaults;

/**
 * The defaults provider: each setting's default value, as PreferenceKey gives it.
 */
public class PropertyBuilder extends MobolizePreferenceDefaults {

    public PreferenceValue getDefault(PreferenceKey key) {
        return new PreferenceValue(key.name(), key.getKey(), key.getDefaultValue());
    }
}
