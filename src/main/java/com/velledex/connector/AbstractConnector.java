package com.velledex.connector;

/** Base of the connectors that relay the tunnel's flows to the network. */
public abstract class AbstractConnector {
}
