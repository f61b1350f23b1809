/*
 * Preference fragment for the secure Wi-Fi screen. When a custom shared-preferences file name is
 * defined, it points the preference manager at that file and applies the XML defaults to it before
 * inflating. It then removes the protect-networks and server-region lists when the feature UI
 * config says to hide them. onStart sets up the list view each time the fragment starts, adding
 * the divider only once.
 */
package com.velledex.cacheengine.app.securewifi;

import android.os.Bundle;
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
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // With a null name, the default preferences file is used and defaults are not applied
        // here.
        if(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null)
        {
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
            // The framework PreferenceManager writes defaults into the same named file; readAgain
            // true re-reads the XML on every creation but keeps values already stored.
            PreferenceManager.setDefaultValues(this.requireActivity(), CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, 0, R.xml.simple_secure_wifi_preference_fragment, true);
        }

        addPreferencesFromResource(R.xml.simple_secure_wifi_preference_fragment);

        FeatureUIConfig.SecureWifiFeatureUIConfig secureWifiFeatureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();

        // This literal key equals the activity's PROTECT_SECURE_WIFIS_SETTING constant, which the
        // activity uses to find the same list.
        ListPreference protectSecureWifis = (ListPreference) findPreference("protect_secure_wifis_stub");
        // Hiding here follows the UI config's hide flags; the activity separately removes
        // preferences based on the privacy config's manage flags.
        if (secureWifiFeatureUIConfig.isHideSettingProtectSecureWifis()) {
            getPreferenceScreen().removePreference(protectSecureWifis);
        }

        ListPreference dcpServerRegion = (ListPreference) findPreference(PreferenceKey.DCP_SERVER_REGION.getKey());
        if (secureWifiFeatureUIConfig.isHideSettingServerRegion()) {
            getPreferenceScreen().removePreference(dcpServerRegion);
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        RecyclerView recyclerView = this.getListView();
        boolean hasDivider = false;
        // onStart can run many times, so all existing decorations are scanned to keep dividers
        // from stacking.
        for (int i = 0; i < recyclerView.getItemDecorationCount(); i++) {
            if (recyclerView.getItemDecorationAt(i) instanceof DividerItemDecoration) {
                hasDivider = true;
            }
        }
        if (!hasDivider) {
            recyclerView.addItemDecoration(new DividerItemDecoration(this.requireActivity()));
        }
        // A new layout manager and animator are set on every start.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.requireActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
}
