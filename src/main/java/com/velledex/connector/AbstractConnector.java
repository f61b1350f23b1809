package com.velledex.connector;

import java.util.concurrent.atomic.AtomicInteger;

/** Base of the connectors that relay the tunnel's flows to the network. */
public abstract class AbstractConnector {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();

    public abstract void stop();

    /** Stops the connector for good. */
    public void close() {
        stop();
    }

    public int getId() {
        return id;
    }

    /** The label traffic is recorded under, or null for the protocol's default one. */
    public String getLabel() {
        return null;
    }
}
