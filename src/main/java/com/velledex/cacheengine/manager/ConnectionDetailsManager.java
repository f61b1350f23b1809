package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.settings.Callback;
import com.velledex.util.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The device's connection as the engine may use it: the active type comes from Android, and the
 * preferred type is the active one unless the engine is off or is held to Wi-Fi and the device is
 * not on Wi-Fi. The listener hears the preferred type whenever a setting changes it.
 */
@Singleton
public class ConnectionDetailsManager implements ConnectionPolicy {

    private final Context context;
    private volatile boolean enabled;
    private volatile boolean wifiOnly;
    private volatile Callback<ConnectionType> listener;

    @Inject
    public ConnectionDetailsManager(Context context) {
        this.context = context;
    }

    @Override
    public void reset() {
        enabled = false;
        wifiOnly = false;
        notifyListener();
    }

    @Override
    public void setListener(Callback<ConnectionType> listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyListener();
    }

    @Override
    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        notifyListener();
    }

    @Override
    public String describeType(ConnectionType c) {
        return c == null ? ConnectionType.NONE.name() : c.name();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Whether a captive portal holds the network: the captive-portal check reports it through
     * setWifiOnly, and the pause controller reads it here before warning of a new Wi-Fi.
     */
    @Override
    public boolean isConnected() {
        return wifiOnly;
    }

    @Override
    public ConnectionType getActiveType() {
        return NetworkUtils.getActiveConnectionType(context);
    }

    @Override
    public ConnectionType getPreferredType() {
        final ConnectionType active = getActiveType();
        if (!enabled || (wifiOnly && active != ConnectionType.WIFI)) {
            return ConnectionType.NONE;
        }
        return active;
    }

    /** The preferred type, as the settings now make it. */
    public ConnectionType getInfo() {
        return getPreferredType();
    }

    private void notifyListener() {
        final Callback<ConnectionType> current = listener;
        if (current != null) {
            current.callback(getPreferredType());
        }
    }
}
