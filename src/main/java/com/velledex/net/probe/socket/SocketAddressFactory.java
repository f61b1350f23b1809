package com.velledex.net.probe.socket;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** Prepares a probe's socket and gives the address it connects to. */
public interface SocketAddressFactory {

    InetSocketAddress resolveAddress(Socket socket, String host, int port)
            throws UnknownHostException;
}
