package com.velledex.connector;

/** Makes the channel handlers of a connector's connections. */
public interface HandlerFactory {
}
