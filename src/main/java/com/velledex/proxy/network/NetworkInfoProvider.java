package com.velledex.proxy.network;

import com.velledex.settings.ConnectionTypeInfo;

/** The network the device is on, and the proxy's response options that depend on it. */
public interface NetworkInfoProvider {

    /** The current network: its type, security and label. */
    ConnectionTypeInfo getCurrentNetwork();

    void setDuplicateResponse(boolean enabled);

    void setChromeDcpCaching(boolean enabled);
}
