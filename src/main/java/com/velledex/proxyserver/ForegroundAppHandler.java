package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheUsageStore;
import com.velledex.connector.ConnectorRegistry;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.SettingsStore;

import java.net.InetSocketAddress;

/**
 * What the running proxy offers the packet, connection and UDP workers: the app in the
 * foreground, the current connection, the settings and cache store, per-app access decisions,
 * and a place to report flows and failures.
 */
public interface ForegroundAppHandler {

    /** The package name of the app in the foreground, or null when unknown. */
    String getForegroundApp();

    /** The type of the connection traffic goes out on, or null when there is none. */
    ConnectionType getConnectionType();

    ConnectionTypeInfo getTypeInfo();

    SettingsStore getSettings();

    CacheUsageStore getCacheStore();

    /** Which app owns each flow of the tunnel. */
    ActivityStats getActivityStats();

    /** Whether the app with this uid may reach the host. */
    boolean isAllowed(int uid, String host);

    /** Asks for a block-or-allow decision on the host; the answer comes back under requestId. */
    void requestDomainDecision(String host, Integer requestId);

    void recordUdpFlow(int protocol, InetSocketAddress source, InetSocketAddress destination);

    /** Reports that a proxy worker failed or stopped responding. */
    void reportFailure(String reason);

    /** Where the UDP connectors register when they are made. */
    ConnectorRegistry getRegistry();
}
