package com.velledex.proxyserver;

import com.velledex.connector.ChannelHandler;

/**
 * A connection an app opened through the proxy, as the selector thread checks it: whose app it
 * is, which host it reaches, and whether it may go on, must wait for a decision on its domain,
 * or is blocked.
 */
public abstract class ProxyConnection implements ChannelHandler {

    /** Set once the connection's domain has been checked against the blacklist. */
    public boolean domainChecked;

    /** The uid of the app that opened it. */
    public abstract int uid();

    /** The host it reaches, or null while unknown. */
    public abstract String host();

    /** Refuses the connection. */
    public abstract void block();

    /** Lets a connection that waited for a decision go on. */
    public abstract void allow();

    /** Whether it goes past the blacklist. */
    public abstract boolean isBypassed();

    /** Whether it can wait (paused) for a decision and then go on. */
    public abstract boolean canPause();

    public abstract boolean isPaused();

    public void markDomainChecked() {
        domainChecked = true;
    }
}
