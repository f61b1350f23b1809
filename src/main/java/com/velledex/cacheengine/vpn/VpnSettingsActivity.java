package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.os.Bundle;

import com.velledex.cacheengine.settings.CacheSettingsFragment;

/**
 * The settings screen that the home and feature menus open: hosts CacheSettingsFragment.
 */
public class VpnSettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new CacheSettingsFragment())
                    .commit();
        }
    }
}
