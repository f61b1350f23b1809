package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;

/**
 * The Wi-Fi Boost screen of the VPN client.
 */
public class VpnSimpleWifiBoostActivity extends SimpleWifiBoostActivity {
    @Override
    public void startSettingsActivity() {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
