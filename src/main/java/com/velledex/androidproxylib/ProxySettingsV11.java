package com.velledex.androidproxylib;

import android.content.Context;

/** From API level 11 on, the proxy in use is read from the http.proxy system properties. */
public class ProxySettingsV11 extends ProxySettings {

    @Override
    protected String getProxyHost(Context context) {
        return System.getProperty("http.proxyHost");
    }

    @Override
    protected int getProxyPort(Context context) {
        String port = System.getProperty("http.proxyPort");
        return port == null || port.isEmpty() ? -1 : Integer.parseInt(port);
    }
}
