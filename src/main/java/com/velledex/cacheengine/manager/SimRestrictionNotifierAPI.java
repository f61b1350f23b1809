package com.velledex.cacheengine.manager;

/**
 * Tells the user, by a notification, that the engine does not run with the SIM in the device.
 */
public interface SimRestrictionNotifierAPI {

    /** Posts the notification once, until it is cleared. */
    void notifySimRestricted();

    void clear();
}
