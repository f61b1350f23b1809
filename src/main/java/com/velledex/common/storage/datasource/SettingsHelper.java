package com.velledex.common.storage.datasource;

import com.velledex.common.store.data.SiteStatisticsSource;

/** The home screen's source of blocked sites, counted for its sites-blocked figure. */
public class SettingsHelper extends SiteStatisticsSource {

    public SettingsHelper(DatabaseFactory databaseFactory) {
        super(databaseFactory);
    }
}
