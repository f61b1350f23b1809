package com.velledex.androidproxylib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi side of the device status: the connected network and the proxy in use, read through
 * android.net.Proxy (the way before API level 11).
 */
public class ProxySettings implements WifiInfoProvider {

    @Override
    public InfoText getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String wifi = info == null ? "none" : info.getSSID() + " " + info.getLinkSpeed() + " Mbps";
        return new InfoText(wifi + ", proxy " + getProxyHost(context) + ":" + getProxyPort(context));
    }

    @SuppressWarnings("deprecation")
    protected String getProxyHost(Context context) {
        return android.net.Proxy.getHost(context);
    }

    @SuppressWarnings("deprecation")
    protected int getProxyPort(Context context) {
        return android.net.Proxy.getPort(context);
    }
}
