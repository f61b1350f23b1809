package com.velledex.cacheengine.manager;

/**
 * Tells the user, by a notification, that the app needs a permission it was not granted.
 */
public interface PermissionNeededNotifierAPI {

    /** Posts the notification once, until it is cleared. */
    void notifyPermissionNeeded(String permission);

    void clear();
}
