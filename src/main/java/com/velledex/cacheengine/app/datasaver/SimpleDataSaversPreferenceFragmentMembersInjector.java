package com.velledex.cacheengine.app.datasaver;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.settings.SettingsStore;

/**
 * Sets the two injected fields of SimpleDataSaversPreferenceFragment.
 */
public final class SimpleDataSaversPreferenceFragmentMembersInjector {
    private SimpleDataSaversPreferenceFragmentMembersInjector() {
    }

    public static void injectMoboSharedPrefs(SimpleDataSaversPreferenceFragment instance, SettingsStore moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }

    public static void injectLevelManager(SimpleDataSaversPreferenceFragment instance, FeatureManager levelManager) {
        instance.levelManager = levelManager;
    }
}
