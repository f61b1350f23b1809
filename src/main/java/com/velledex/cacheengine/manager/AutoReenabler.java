package com.velledex.cacheengine.manager;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

/** Switches the service back on when the AUTOREENABLE broadcast comes after an automatic disable. */
public class AutoReenabler {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(AutoReenabler.class.getSimpleName());
    private final SettingsStore prefs;
    private final ServiceManagerState serviceState;

    @Inject
    public AutoReenabler(SettingsStore prefs, ServiceManagerState serviceState) {
        this.prefs = prefs;
        this.serviceState = serviceState;
    }

    public void reenable() {
        if (prefs.getBoolean(PreferenceKey.ENABLED)) {
            return;
        }
        log.warn("Re-enabling the service");
        prefs.putBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, false);
        prefs.putBoolean(PreferenceKey.ENABLED, true);
        serviceState.startService();
    }
}
