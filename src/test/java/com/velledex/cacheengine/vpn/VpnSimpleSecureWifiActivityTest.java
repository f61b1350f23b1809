package com.velledex.cacheengine.vpn;

import static com.velledex.cacheengine.vpn.FeatureScreens.component;
import static com.velledex.cacheengine.vpn.FeatureScreens.idle;
import static com.velledex.cacheengine.vpn.FeatureScreens.open;
import static com.velledex.cacheengine.vpn.FeatureScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.model.UserStatistic;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VpnSimpleSecureWifiActivityTest {

    private static ListPreference preference(VpnSimpleSecureWifiActivity screen, String key) {
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.simple_secure_wifi_preference_fragment_id)).findPreference(key);
    }

    @Test
    public void showsWhatWasProtectedSwitchesAndKeepsTheNetworksChoiceInStep() throws Exception {
        DataUsageDataSourceFactory usage = FeatureScreens.usageStore();
        WifiSessionRow session = new WifiSessionRow();
        session.ssid = "Cafe";
        session.protectedSession = true;
        session.startTime = System.currentTimeMillis();
        usage.getWifiSessionSource().insert(session);
        UserStatistic stat = new UserStatistic();
        stat.setClientId("com.example.browser");
        stat.setSource("com.example.browser");
        stat.setConnectionType(ConnectionType.WIFI);
        stat.setTimestamp(System.currentTimeMillis());
        stat.addTotalBytes(1500000);
        usage.getUserStatisticDataSource().insert(stat);
        SettingsStore settings = component().getSettingsStore();
        settings.putString(PreferenceKey.DCP_SERVER_REGION, "EU");
        FeatureManager features = component().getFeatureManager();

        VpnSimpleSecureWifiActivity screen = open(VpnSimpleSecureWifiActivity.class).get();

        assertEquals("1", text(screen, R.id.simple_parent_activity_textview_big));
        assertEquals("1.50", text(screen, R.id.simple_secure_wifi_activity_textview_big));
        assertEquals("MB", text(screen, R.id.simple_secure_wifi_activity_bytes_textview));
        assertEquals("Europe", preference(screen, PreferenceKey.DCP_SERVER_REGION.getKey()).getSummary().toString());

        ListPreference networks = preference(screen, SimpleSecureWifiActivity.PROTECT_SECURE_WIFIS_SETTING);
        assertEquals("0", networks.getValue());
        networks.setValue("1");
        assertTrue(settings.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS));
        assertEquals("All Wi-Fi networks", networks.getSummary().toString());
        settings.putBoolean(PreferenceKey.PROTECT_SECURE_WIFIS, false);
        assertEquals("0", networks.getValue());

        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        assertTrue(features.isWifiPrivacyEnabled());
        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(features.isWifiPrivacyEnabled());
        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(features.isWifiPrivacyEnabled());
    }

    @Test
    public void anUnknownServerRegionShowsNoName() {
        component().getSettingsStore().putString(PreferenceKey.DCP_SERVER_REGION, "MOON");

        VpnSimpleSecureWifiActivity screen = open(VpnSimpleSecureWifiActivity.class).get();

        assertEquals("", preference(screen, PreferenceKey.DCP_SERVER_REGION.getKey()).getSummary().toString());
    }
}
