package com.velledex;

import com.velledex.cache.CaptivePortalState;
import com.velledex.settings.SettingsStore;

/**
 * The features' settings and Wi-Fi state, as the module binds them together.
 */
public class FeatureSetBundle {

    public FeatureSetBundle(SettingsStore settings, CaptivePortalState ssidPreferences) {
    }
}
