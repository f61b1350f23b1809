package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.safeweb.SimpleSafeWebActivity;

/**
 * The Safe Web screen of the VPN client.
 */
public class VpnSimpleSafeWebActivity extends SimpleSafeWebActivity {
    @Override
    public void startSettingsActivity() {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
