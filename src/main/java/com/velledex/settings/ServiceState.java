package com.velledex.settings;

/**
 * Run state codes of the cache service, as its state manager (ServiceManagerState.getState)
 * reports them.
 */
public final class ServiceState {

    public static final int STARTED = 4;

    private ServiceState() {
    }
}
