package com.velledex.cacheengine.manager.blockedtraffic;

/**
 * Counts the blocked responses and connections seen.
 */
public interface BlockedTrafficNotificationTracker {

    /** Counts one blocked event and returns the count so far. */
    int recordBlocked();

    int getBlockedCount();
}
