package com.velledex.proxyserver;

/** The state of the network service that the DNS heartbeat checks before each query. */
public interface NetworkServiceManager {

    /** Whether the service is up and relaying traffic. */
    boolean isActive();

    /** When the current connection was made (ms since the epoch), or 0 when there is none. */
    long getConnectTimestamp();
}
