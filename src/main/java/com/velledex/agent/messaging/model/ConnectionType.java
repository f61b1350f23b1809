package com.velledex.agent.messaging.model;

/**
 * The kind of network a connection runs over. ALL stands for every network at once (as in "no
 * connectivity on ALL networks").
 */
public enum ConnectionType {
    CELLULAR,
    WIFI,
    ROAMING,
    NONE,
    ALL
}
