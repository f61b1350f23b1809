package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.network.DnsReader;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.socket.DatagramSocketWrapper;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.NetworkUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * The device's network paths on Android: the primary connection, Wi-Fi Boost (Wi-Fi and
 * cellular bonded, sockets bound to a network by type), and the listeners told of changes.
 */
public class NetworkPathManager implements NetworkMonitor {

    private static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger("NetworkPathManager");

    /** Told when the connectivity of a network changes. */
    public interface NetworkInfoListener {
        void onNetworkInfoChanged(NetworkInfo info);
    }

    /** Set by the VPN service while it follows Wi-Fi for its underlying network. */
    public volatile NetworkInfoListener networkInfoListener;

    private final Context context;
    private final List<NetworkListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ConnectionType primary = ConnectionType.NONE;
    private volatile boolean usingWifi;
    private volatile boolean captivePortal;
    private volatile boolean enabled;
    private volatile String[] cellularOnlyAgents = new String[0];
    private volatile int signalLevel;
    private volatile DnsReader dnsReader;

    public NetworkPathManager(Context context) {
        this.context = context.getApplicationContext();
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfoListener listener = networkInfoListener;
                if (info != null && listener != null) {
                    listener.onNetworkInfoChanged(info);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ConnectionType getPrimary() {
        return primary;
    }

    @Override
    public void setConnectionType(ConnectionType connectionType) {
        if (connectionType != primary) {
            primary = connectionType;
            for (NetworkListener listener : listeners) {
                listener.onPrimaryChange(connectionType);
            }
        }
    }

    @Override
    public void notifyConnectionChanged(ConnectionType connectionType) {
        for (NetworkListener listener : listeners) {
            listener.onConnectionChanged(connectionType);
        }
    }

    @Override
    public boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void setUsingWifi(boolean usingWifi) {
        this.usingWifi = usingWifi;
    }

    @Override
    public void setCaptivePortal(boolean captivePortal) {
        this.captivePortal = captivePortal;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Binding a datagram socket to a network needs API 22. */
    @Override
    public boolean isWifiBoostSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /** On, supported, and not held back by a captive portal. */
    @Override
    public boolean isBondingEnabled() {
        return enabled && isWifiBoostSupported() && !captivePortal;
    }

    /** Bonding is on while Wi-Fi is in use and a cellular network is there too. */
    @Override
    public boolean isBonded() {
        return isBondingEnabled() && usingWifi && getNetwork(ConnectionType.CELLULAR) != null;
    }

    @Override
    public void setCellularOnlyAgents(String[] agents) {
        cellularOnlyAgents = agents == null ? new String[0] : agents;
    }

    @Override
    public void updateSignalStrength(int level) {
        signalLevel = level;
    }

    @Override
    public void onVpnEstablished() {
        LOGGER.debug("VPN established: primary={} bonding={} signal={}",
                primary, isBondingEnabled(), signalLevel);
    }

    @Override
    public int getProxyId() {
        return 0;
    }

    @Override
    public boolean bindSocket(DatagramSocketWrapper socket, ConnectionType connectionType,
                              int port) {
        Network network = getNetwork(connectionType);
        if (network == null) {
            return false;
        }
        try {
            network.bindSocket(socket.getSocket());
            return true;
        } catch (IOException e) {
            LOGGER.warn("Unable to bind port {} to {}: {}", port, connectionType, e.toString());
            return false;
        }
    }

    @Override
    public void setDnsReader(DnsReader dnsReader) {
        this.dnsReader = dnsReader;
    }

    /** The internet-capable network of the type, or null when there is none. */
    public Network getNetwork(ConnectionType connectionType) {
        try {
            return NetworkUtils.getNetwork(context, connectionType);
        } catch (AgentNotFoundException e) {
            return null;
        }
    }
}
