package com.velledex.cacheengine.manager;

/**
 * Runs a check periodically, one schedule at a time.
 */
public interface PeriodicCheckManagerAPI {

    /** Runs the check every periodMillis, first after periodMillis; replaces any earlier schedule. */
    void schedule(Runnable check, long periodMillis);

    void cancel();
}
