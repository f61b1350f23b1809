package com.velledex.cacheengine.manager.blockedtraffic;

/**
 * Decides which blocked-traffic events are told to the user.
 */
public interface BlockedTrafficNotificationFilterAPI {

    /** True the first time a host is reported, false for its repeats until reset. */
    boolean shouldNotify(String host);

    void reset();
}
