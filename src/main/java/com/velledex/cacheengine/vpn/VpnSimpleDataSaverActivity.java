package com.velledex.cacheengine.vpn;

import android.content.Intent;

import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;

/**
 * The Data Saver screen of the VPN client; its header leads back to the home screen.
 */
public class VpnSimpleDataSaverActivity extends SimpleDataSaverActivity {
    @Override
    protected Class<?> getCacheFrontActivity() {
        return VpnSimpleCacheFrontActivity.class;
    }

    @Override
    public void startSettingsActivity() {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }
}
