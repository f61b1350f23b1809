package com.velledex.cacheengine.manager.blockedtraffic;

import com.velledex.settings.SettingsStore;

/**
 * Counts blocked events in memory for the running engine.
 */
public class BlockedTrafficNotificationTrackerImpl implements BlockedTrafficNotificationTracker {

    private int blockedCount;

    public BlockedTrafficNotificationTrackerImpl(SettingsStore settings) {
    }

    @Override
    public synchronized int recordBlocked() {
        return ++blockedCount;
    }

    @Override
    public synchronized int getBlockedCount() {
        return blockedCount;
    }
}
