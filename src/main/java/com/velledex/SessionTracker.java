package com.velledex;

import com.velledex.cache.CaptivePortalState;
import com.velledex.settings.SettingsStore;

/**
 * Tracks the network sessions the engine sees, with the settings and the captive-portal state it
 * is built from (CacheEngineModule.provideSessionTracker).
 */
public class SessionTracker {

    private final SettingsStore settingsStore;
    private final CaptivePortalState captivePortalState;

    public SessionTracker(SettingsStore settingsStore, CaptivePortalState captivePortalState) {
        this.settingsStore = settingsStore;
        this.captivePortalState = captivePortalState;
    }
}
