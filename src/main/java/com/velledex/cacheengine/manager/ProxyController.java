package com.velledex.cacheengine.manager;

import com.velledex.settings.ConnectionState;

/** Drives the local proxy: the network it serves and whether traffic is redirected to it. */
public abstract class ProxyController {

    public abstract void setNetworkName(String ssid);

    /** Records when the device left Wi-Fi. */
    public abstract void setTimestamp(long timeMillis);

    public abstract void setRedirectState(ConnectionState state);
}
