package com.velledex.connector;

import java.nio.channels.SocketChannel;

/** Makes the channel handlers of a connector's connections. */
public interface HandlerFactory {

    /**
     * The handler of a connection accepted on the connector's port; null when the factory serves
     * none, and the connection is closed.
     */
    default ChannelHandler createHandler(SocketChannel client) {
        return null;
    }
}
