package com.velledex.common.storage.datasource.schema;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

/** The settings the data-usage sources read: whether statistics are kept. */
public class DataUsageSettingsSource {

    private final SettingsStore preferences;

    public DataUsageSettingsSource(SettingsStore preferences) {
        this.preferences = preferences;
    }

    public boolean isStatisticsEnabled() {
        return Boolean.parseBoolean(preferences.getString(PreferenceKey.STATS_ENABLED));
    }
}
