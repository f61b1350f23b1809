package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.Callback;
import com.velledex.settings.ConnectionState;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Proxy mode's controller: redirects the device's HTTP traffic to the local proxy through the
 * global proxy setting (which needs the system permission WRITE_SECURE_SETTINGS), and keeps its
 * state in the shared preferences named by the proxy manager.
 */
public class DefaultProxyController extends ProxyController {

    private static final Logger log = LoggerProvider.INSTANCE.getLogger(DefaultProxyController.class.getSimpleName());

    /** The hidden companion of Settings.Global.HTTP_PROXY that holds the hosts not proxied. */
    static final String EXCLUSION_LIST = "global_http_proxy_exclusion_list";

    private final String prefsName;
    private volatile String networkName;
    private volatile long leftWifiAt;
    private volatile ConnectionState redirectState;

    public DefaultProxyController(String prefsName) {
        this.prefsName = prefsName;
    }

    @Override
    public void setNetworkName(String ssid) {
        networkName = ssid;
    }

    @Override
    public void setTimestamp(long timeMillis) {
        leftWifiAt = timeMillis;
    }

    @Override
    public void setRedirectState(ConnectionState state) {
        redirectState = state;
    }

    @Override
    public void enableProxy(Context context, int port, String exclusions, Callback<Boolean> callback) {
        callback.callback(setGlobalProxy(context, LOCAL_ADDRESS + ":" + port, exclusions, true));
    }

    @Override
    public void disableProxy(Context context, Callback<Boolean> callback) {
        callback.callback(setGlobalProxy(context, null, null, false));
    }

    @Override
    public void pauseProxy(Context context, int port, Callback<Boolean> callback) {
        callback.callback(setGlobalProxy(context, null, null, false));
    }

    @Override
    public void startProxy(Context context, int port) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        log.warn("startProxy: port={} enabled={}", port,
                setGlobalProxy(context, LOCAL_ADDRESS + ":" + port, prefs.getString("exclusions", null), true));
    }

    @Override
    public String getTestUrl(SharedPreferences prefs) {
        return MoboConfigInstance.get().getGlobal().getVpn().getProxyTestUrl();
    }

    @Override
    public String getProxyInfo(Context context) {
        return "proxy=" + Settings.Global.getString(context.getContentResolver(), Settings.Global.HTTP_PROXY)
                + ", exclusions=" + Settings.Global.getString(context.getContentResolver(), EXCLUSION_LIST)
                + ", network=" + networkName + ", leftWifiAt=" + leftWifiAt + ", redirect=" + redirectState;
    }

    /** Writes the global proxy (null clears it); false when the system refuses. */
    private boolean setGlobalProxy(Context context, String hostPort, String exclusions, boolean enabled) {
        try {
            Settings.Global.putString(context.getContentResolver(), Settings.Global.HTTP_PROXY, hostPort);
            Settings.Global.putString(context.getContentResolver(), EXCLUSION_LIST, exclusions);
        } catch (SecurityException e) {
            log.error("Cannot set the global proxy: {}", e.getMessage());
            return false;
        }
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean("proxyEnabled", enabled).commit();
        return true;
    }
}
