package com.velledex.billing.services;

import com.velledex.common.client.ClientContext;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.settings.SettingsStore;

/**
 * Fills the fields declared on BaseProductIntentService; subclasses' injectors call these first.
 */
public final class BaseProductIntentService_MembersInjector {

    private BaseProductIntentService_MembersInjector() {
    }

    public static void injectMoboSharedPrefs(BaseProductIntentService instance, SettingsStore moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }

    public static void injectClientContext(BaseProductIntentService instance, ClientContext clientContext) {
        instance.clientContext = clientContext;
    }

    public static void injectDataUsageDataSourceFactory(BaseProductIntentService instance, DataUsageDataSourceFactory dataUsageDataSourceFactory) {
        instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
    }
}
