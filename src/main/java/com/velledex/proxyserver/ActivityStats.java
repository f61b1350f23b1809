package com.velledex.proxyserver;

import com.velledex.network.TcpHandler;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.net.InetSocketAddress;

/** Which app owns the tunnel's flows, and when traffic was last seen. */
public interface ActivityStats {

    /** The package names of the app that owns the flow. */
    String[] identify(int protocol, InetSocketAddress source, InetSocketAddress destination)
            throws AgentNotFoundException;

    /** The uid of the app that owns the flow; -1 when not known. */
    int getUid(int protocol, InetSocketAddress source, InetSocketAddress destination);

    /** Counts a newly opened TCP connection's traffic. */
    void track(TcpHandler handler);

    /** When traffic was last seen, in ms since the epoch; 0 when never. */
    long getLastSeenMs();
}
