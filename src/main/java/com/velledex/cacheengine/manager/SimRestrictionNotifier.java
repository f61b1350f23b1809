package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.resources.R;
import com.velledex.settings.SettingsStore;

/**
 * Shows the SIM-restriction notification through the engine's CacheManager.
 */
public class SimRestrictionNotifier implements SimRestrictionNotifierAPI {

    static final int NOTIFICATION_ID = 41;

    private final Context context;
    private final EventNotificationRegistry registry;
    private final CacheManagerAPI cacheManager;

    public SimRestrictionNotifier(Context context, SettingsStore settings,
                                  EventNotificationRegistry registry, CacheManagerAPI cacheManager) {
        this.context = context;
        this.registry = registry;
        this.cacheManager = cacheManager;
    }

    @Override
    public void notifySimRestricted() {
        if (registry.register(NOTIFICATION_ID)) {
            cacheManager.showNotification(NOTIFICATION_ID,
                    context.getString(R.string.notification_sim_restricted_title),
                    context.getString(R.string.notification_sim_restricted_text));
        }
    }

    @Override
    public void clear() {
        registry.unregister(NOTIFICATION_ID);
        cacheManager.cancelNotification(NOTIFICATION_ID);
    }
}
