package com.velledex.connector;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

/**
 * Opens and closes the sockets that leave the device, keeping them out of the VPN's own tunnel.
 */
public interface SocketProtector {

    /** Keeps the socket's traffic out of the tunnel; false when that failed. */
    boolean protectSocket(Socket socket);

    /** A protected, non-blocking socket channel. */
    SocketChannel createChannel() throws IOException;

    DatagramChannel createDatagramChannel(boolean blocking) throws IOException;

    void close(Channel channel);

    void close(DatagramChannel channel);
}
