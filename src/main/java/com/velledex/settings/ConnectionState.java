package com.velledex.settings;

/**
 * State of the engine's connection as kept on the EventBus; STARTING while the service manager
 * brings it up.
 */
public enum ConnectionState {
    STOPPED,
    STARTING,
    STARTED
}
