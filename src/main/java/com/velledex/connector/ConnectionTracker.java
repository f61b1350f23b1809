package com.velledex.connector;

/** Runs channel handlers on the connector's selector threads. */
public interface ConnectionTracker {

    void schedule(ChannelHandler handler);
}
