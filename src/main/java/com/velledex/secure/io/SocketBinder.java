package com.velledex.secure.io;

import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;

/** Binds a socket to the network its traffic must use, before it connects to the address. */
public interface SocketBinder {

    void bindSocket(Socket socket, SocketAddress address);

    void bindDatagramSocket(DatagramSocket socket, SocketAddress address);
}
