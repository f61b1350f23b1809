package com.velledex.cacheengine.vpn;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The VPN service's per-connection state: the connection type, the network test's progress
 * (0 untested, 3 while it runs, 1 passed, 2 blocked) and which no-connectivity notices
 * are showing.
 */
final class ServiceState {
    static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger("ServiceState");

    ConnectionType connectionType;
    final AtomicInteger networkTesting = new AtomicInteger();
    long lastBlockedToastTime;
    boolean noConnectivityNotified;
    boolean noCellularNotified;

    /** Starts the network test over: the network counts as untested. */
    void reset() {
        networkTesting.set(0);
    }
}
