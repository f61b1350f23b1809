package com.velledex.settings;

/**
 * Run state of the cache service, as its state manager reports it.
 */
public enum ServiceState {
    STOPPED,
    STARTED
}
