package com.velledex.settings;

/**
 * The network details the proxy's forwarding decisions read beside the connection type (its
 * sub-type, whether it is Wi-Fi, its id and address, the known networks), and the effective
 * optimization level's rules for a connection.
 */
public interface NetworkInfo2 {

    String getSubType();

    boolean isWifi();

    String getNetworkId();

    String getNetworkName();

    String getNetworkAddress();

    String getKnownNetworks();

    /** Whether traffic on cellular goes through the compression proxy. */
    boolean isCellularForwarding();

    /** Whether the connection is exempt from optimization. */
    boolean isExempt(ConnectionTypeInfo connection);

    /** Starts or continues the session of the network with this key. */
    void trackSession(String sessionKey);
}
