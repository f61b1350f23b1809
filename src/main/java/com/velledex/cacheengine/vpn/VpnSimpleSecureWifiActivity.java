package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;

/**
 * The Secure Wi-Fi screen of the VPN client.
 */
public class VpnSimpleSecureWifiActivity extends SimpleSecureWifiActivity {
    @Override
    public void startSettingsActivity() {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
