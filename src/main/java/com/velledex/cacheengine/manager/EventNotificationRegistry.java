package com.velledex.cacheengine.manager;

/**
 * The event notifications on screen, by notification id, so that each event is posted once until
 * it is cleared.
 */
public interface EventNotificationRegistry {

    /** Registers the id; false when it is already on screen or notifications are turned off. */
    boolean register(int notificationId);

    void unregister(int notificationId);

    boolean isRegistered(int notificationId);
}
