package com.velledex.secure.io;

import java.io.IOException;
import java.net.InetAddress;

/** One network for sockets and lookups, such as cellular while Wi-Fi is preferred. */
public interface NetworkProvider {

    SocketBinder getSocketBinder();

    InetAddress[] getAllByName(String host) throws IOException;
}
