package com.velledex.connector;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/** Makes the channel handlers of a connector's connections. */
public interface HandlerFactory {

    /**
     * The handler of an app's connection from source to destination, which reaches the factory
     * through client (accepted on the connector's port, or handed on from the tunnel); null when
     * the factory serves none, and the connection is closed.
     */
    default ChannelHandler createHandler(SocketChannel client, InetSocketAddress source, InetSocketAddress destination) {
        return null;
    }
}
