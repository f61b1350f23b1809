package com.velledex.cacheengine.manager;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the ids of the event notifications on screen. While the notifications setting
 * (GUI_NOTIFICATION_ICON_SHOW) is off nothing is registered, so nothing is posted.
 */
public class EventNotificationRegistryImpl implements EventNotificationRegistry {

    private final SettingsStore settings;
    private final Set<Integer> registered = new HashSet<>();

    public EventNotificationRegistryImpl(SettingsStore settings) {
        this.settings = settings;
    }

    @Override
    public synchronized boolean register(int notificationId) {
        if (!settings.getBoolean(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW)) {
            return false;
        }
        return registered.add(notificationId);
    }

    @Override
    public synchronized void unregister(int notificationId) {
        registered.remove(notificationId);
    }

    @Override
    public synchronized boolean isRegistered(int notificationId) {
        return registered.contains(notificationId);
    }
}
