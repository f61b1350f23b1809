package com.velledex.secure.io.resolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Looks up the addresses of a host that a client is about to connect to. */
public interface SocketAddressFactory {

    InetAddress[] resolve(String host) throws UnknownHostException;
}
