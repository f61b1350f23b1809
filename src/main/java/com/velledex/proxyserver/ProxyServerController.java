package com.velledex.proxyserver;

/** The running proxy as the Wi-Fi privacy manager drives it. */
public interface ProxyServerController {

    /** Whether the data compression proxy (DCP) can be reached on the current network. */
    void setDcpAccessible(boolean accessible);
}
