package com.velledex.proxyserver;

/** The proxy server as the service manager holds it; it calls no members of it yet. */
public interface ProxyServerHandler {
}
