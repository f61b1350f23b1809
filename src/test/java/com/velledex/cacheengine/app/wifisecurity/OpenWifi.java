package com.velledex.cacheengine.app.wifisecurity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.settings.SystemEvents.SystemEventType;

import java.util.Collections;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Puts the device on a Wi-Fi network through Robolectric's shadows, and lets the app see it. */
public final class OpenWifi {

    public static CacheEngineComponent join(final CacheEngineApplication app, final String ssid, final String capabilities) {
        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        final int network = wifi.addNetwork(new WifiConfiguration());
        wifi.enableNetwork(network, true);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(network);
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(wifi).setConnectionInfo(info);
        final ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "00:11:22:33:44:55";
        result.capabilities = capabilities;
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        final CacheEngineComponent component = (CacheEngineComponent) app.getComponent();
        component.getServiceManagerState().onSystemEventSync(SystemEventType.CONNECTION_CHANGE);
        return component;
    }

    private OpenWifi() {
    }
}
