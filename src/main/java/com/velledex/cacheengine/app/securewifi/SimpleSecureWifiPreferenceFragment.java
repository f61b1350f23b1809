package com.velledex.cacheengine.app.securewifi;

import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.ui.DividerItemDecoration;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;

public class SimpleSecureWifiPreferenceFragment extends PreferenceFragmentCompat {
    @Override
    public final void b()
    {
        // Preferences are bound to the shared app file only when its name is set. Otherwise the
        // fragment's default store is used.
        if(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null)
        {
            a.a(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
            // Default values go into the file before the XML is inflated, so the list preferences
            // show stored or default values. Mode 0 is MODE_PRIVATE. With readAgain true, defaults
            // are applied again but existing values are not overwritten.
            PreferenceManager.setDefaultValues(this.i(), CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, 0, R.xml.simple_secure_wifi_preference_fragment, true);
        }

        c(R.xml.simple_secure_wifi_preference_fragment);

        FeatureUIConfig.SecureWifiFeatureUIConfig secureWifiFeatureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();

        // This literal equals SimpleSecureWifiActivity.PROTECT_SECURE_WIFIS_SETTING and must stay
        // in sync with it.
        ListPreference protectSecureWifis = (ListPreference) findPreference("protect_secure_wifis_stub");
        if (secureWifiFeatureUIConfig.isHideSettingProtectSecureWifis()) {
            S().b(protectSecureWifis);
        }

        ListPreference dcpServerRegion = (ListPreference) findPreference(PreferenceKey.DCP_SERVER_REGION.getKey());
        if (secureWifiFeatureUIConfig.isHideSettingServerRegion()) {
            S().b(dcpServerRegion);
        }
    }

    @Override
    public final void m()
    {
        super.m();

        RecyclerView recyclerView = this.b;
        recyclerView.a(new DividerItemDecoration(this.i()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
}
