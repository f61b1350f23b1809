package com.velledex.cacheengine.manager;

/**
 * The notification part of the engine's CacheManager, as the notifiers built by the module use it.
 */
public interface CacheManagerAPI {

    void showNotification(int notificationId, String title, String text);

    void cancelNotification(int notificationId);
}
