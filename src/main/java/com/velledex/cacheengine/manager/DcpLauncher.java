package com.velledex.cacheengine.manager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Launches the data compression proxy (DCP) of the current network through the starter, which
 * hands its accessibility to the notification state. The VPN forces a launch when it comes up;
 * after a settings change the DCP is launched again only when its state differs from the last
 * launch.
 */
@Singleton
public class DcpLauncher {

    private final DataCompressionProxyStarter starter;
    private Boolean lastAccessible;

    @Inject
    public DcpLauncher(DataCompressionProxyStarter starter) {
        this.starter = starter;
    }

    public synchronized void update(boolean force, boolean accessible) {
        if (force || lastAccessible == null || lastAccessible != accessible) {
            lastAccessible = accessible;
            starter.startProxy(accessible, null);
        }
    }
}
