package com.velledex.cacheengine.app.misc;

import com.velledex.settings.SettingsStore;

/** Fills the fields HelpActivity declares @Inject. */
public final class HelpActivity_MembersInjector {

    private HelpActivity_MembersInjector() {
    }

    public static void injectAppSettings(HelpActivity instance, SettingsStore appSettings) {
        instance.appSettings = appSettings;
    }
}
