package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.network.DnsReader;
import com.velledex.proxyserver.socket.DatagramSocketWrapper;

import java.net.InetAddress;
import java.util.List;

/**
 * The device's network paths as the proxy uses them: which connection is primary, whether Wi-Fi
 * and cellular are bonded (Wi-Fi Boost), and listeners told when a connection or the primary
 * one changes.
 */
public interface NetworkMonitor {

    /** Told of changes to the device's connections. */
    interface NetworkListener {
        void onConnectionChanged(ConnectionType connectionType);

        void onPrimaryChange(ConnectionType connectionType);

        void onConnectionAddresses(ConnectionType connectionType, List<InetAddress> addresses);
    }

    void addListener(NetworkListener listener);

    void removeListener(NetworkListener listener);

    /** The connection new traffic goes out on. */
    ConnectionType getPrimary();

    void setConnectionType(ConnectionType connectionType);

    void notifyConnectionChanged(ConnectionType connectionType);

    boolean isConnected();

    void setUsingWifi(boolean usingWifi);

    void setCaptivePortal(boolean captivePortal);

    void setEnabled(boolean enabled);

    boolean isWifiBoostSupported();

    boolean isBondingEnabled();

    boolean isBonded();

    void setCellularOnlyAgents(String[] agents);

    void updateSignalStrength(int level);

    void onVpnEstablished();

    int getProxyId();

    /** Binds the socket to the network of that connection type; false when that failed. */
    boolean bindSocket(DatagramSocketWrapper socket, ConnectionType connectionType, int port);

    /** The reader that answers DNS queries, for the lookups the paths make. */
    void setDnsReader(DnsReader dnsReader);
}
