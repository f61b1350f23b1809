package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.settings.Callback;
import com.velledex.settings.ConnectionState;

/** Drives the local proxy: the network it serves and whether traffic is redirected to it. */
public abstract class ProxyController implements TrafficRedirector {

    public static final String LOCAL_ADDRESS = "127.0.0.1";

    /** The proxy manager's heartbeat, and its test's timeouts, while the screen is on / off. */
    public static final long SCREEN_ON_INTERVAL = 60 * 1000L;
    public static final long SCREEN_OFF_INTERVAL = 5 * 60 * 1000L;

    public volatile long heartbeatInterval = SCREEN_ON_INTERVAL;
    public volatile boolean screenOn = true;

    public abstract void setNetworkName(String ssid);

    /** Records when the device left Wi-Fi. */
    public abstract void setTimestamp(long timeMillis);

    public abstract void setRedirectState(ConnectionState state);

    /** Points the traffic at the proxy on port; the callback gets true when that was done. */
    public abstract void enableProxy(Context context, int port, String exclusions, Callback<Boolean> callback);

    public abstract void disableProxy(Context context, Callback<Boolean> callback);

    /** Takes the traffic off the proxy for a while; resume(Context) brings it back. */
    public abstract void pauseProxy(Context context, int port, Callback<Boolean> callback);

    public abstract void startProxy(Context context, int port);

    public abstract String getTestUrl(SharedPreferences prefs);

    /** What the device's proxy settings are now, for the log. */
    public abstract String getProxyInfo(Context context);

    /** The port stored by the last PROXY_ENABLE command, else the configured one. */
    public static int getPort(SharedPreferences prefs) {
        return prefs.getInt("port", MoboConfigInstance.get().getGlobal().getProxyPort());
    }

    /** Asks the proxy manager to enable the proxy again with the port and exclusions it stored. */
    public static void resume(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ProxyManager.SVC, Context.MODE_PRIVATE);
        BroadcastHelper.send(context, new Intent(CacheStateReceiver.ACTION_COMMAND)
                .putExtra("command", 504)
                .putExtra("int", getPort(prefs))
                .putExtra("string", prefs.getString("exclusions", null)));
    }
}
