package com.velledex.cacheengine;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/** Tells whether the Wi-Fi network the device is on is protected by encryption. */
public final class WifiSecurityChecker {

    private static final String[] SECURE_CAPABILITIES = {"WEP", "WPA", "PSK", "EAP", "SAE"};

    private WifiSecurityChecker() {
    }

    /**
     * True when the scan result of the current access point (matched by BSSID) names an
     * encryption; false for an open network or when the access point is not in the scan results.
     */
    public static boolean isSecured(Context context) {
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info == null || info.getBSSID() == null) {
            return false;
        }
        List<ScanResult> results;
        try {
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            return false;
        }
        if (results == null) {
            return false;
        }
        for (ScanResult result : results) {
            if (info.getBSSID().equalsIgnoreCase(result.BSSID) && result.capabilities != null) {
                for (String capability : SECURE_CAPABILITIES) {
                    if (result.capabilities.contains(capability)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
}
