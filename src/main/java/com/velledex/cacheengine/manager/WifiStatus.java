package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;

/** One snapshot of the device's connection, Wi-Fi and VPN state, taken for a pausing decision. */
public class WifiStatus {

    public boolean connected;
    public boolean network;
    public ConnectionType connectionType = ConnectionType.NONE;
    /** The ConnectivityManager type: 0 mobile, 1 Wi-Fi. */
    public int networkType = -1;
    public String typeName;
    public String sessionKey;
    public boolean wifiEnabled;
    public boolean wifiOn;
    public boolean wifiLinked;
    public boolean hotspotOn;
    public boolean authenticating;
    public boolean blocked;
    public boolean invalidated;
    public String supplicantState;
    public boolean vpnConnected;
    public boolean vpnDropped;
    public boolean vpnPaused;

    public boolean isConnected() { return connected; }
    public boolean hasNetwork() { return network; }
    public ConnectionType getConnectionType() { return connectionType; }
    public int getNetworkType() { return networkType; }
    public String getTypeName() { return typeName; }
    public String getSessionKey() { return sessionKey; }
    public boolean isWifiEnabled() { return wifiEnabled; }
    public boolean isWifiOn() { return wifiOn; }
    public boolean isWifiLinked() { return wifiLinked; }
    public boolean isHotspotOn() { return hotspotOn; }
    public boolean isAuthenticating() { return authenticating; }
    public boolean isBlocked() { return blocked; }
    public boolean isInvalidated() { return invalidated; }
    public String getSupplicantState() { return supplicantState; }
    public boolean isVpnConnected() { return vpnConnected; }
    public boolean isVpnDropped() { return vpnDropped; }
    public boolean isVpnPaused() { return vpnPaused; }

    @Override
    public String toString() {
        return "WifiStatus{connected=" + connected + ", type=" + connectionType + "/" + networkType
                + ", wifiEnabled=" + wifiEnabled + ", linked=" + wifiLinked + ", hotspot=" + hotspotOn
                + ", blocked=" + blocked + ", vpnConnected=" + vpnConnected + ", vpnPaused=" + vpnPaused + "}";
    }
}
