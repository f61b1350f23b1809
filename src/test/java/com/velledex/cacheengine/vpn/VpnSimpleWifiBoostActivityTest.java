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
import android.os.Build;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VpnSimpleWifiBoostActivityTest {

    private SettingsStore settings;
    private FeatureManager features;

    /** The setup wizard has the user choose a bonding policy before the home screen. */
    @Before
    public void policyChosenInTheSetupWizard() {
        settings = component().getSettingsStore();
        features = component().getFeatureManager();
        settings.putString(PreferenceKey.WIFI_BONDING_POLICY, "Balanced");
    }

    private static ListPreference policy(VpnSimpleWifiBoostActivity screen) {
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.simple_wifi_boost_preference_fragment_id)).findPreference("wifi_boost_policy_pref");
    }

    /** As the list's dialog does when an entry is chosen. */
    private static void pick(ListPreference preference, String value) {
        if (preference.callChangeListener(value)) {
            preference.setValue(value);
        }
        idle();
    }

    @Test
    public void showsBoostedSessionsSwitchesAndStoresThePickedPolicy() throws Exception {
        WifiSessionRow session = new WifiSessionRow();
        session.ssid = "Cafe";
        session.boosted = true;
        session.startTime = System.currentTimeMillis();
        FeatureScreens.usageStore().getWifiSessionSource().insert(session);

        VpnSimpleWifiBoostActivity screen = open(VpnSimpleWifiBoostActivity.class).get();

        assertEquals("1", text(screen, R.id.simple_parent_activity_textview_big));
        assertEquals("Balanced", policy(screen).getSummary().toString());
        pick(policy(screen), "Wi-Fi first");
        assertEquals("Wi-Fi first", settings.getString(PreferenceKey.WIFI_BONDING_POLICY));
        pick(policy(screen), "Turbo");
        assertEquals("Unsupported policy: Turbo", ShadowToast.getTextOfLatestToast());
        assertEquals("Wi-Fi first", settings.getString(PreferenceKey.WIFI_BONDING_POLICY));

        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        assertTrue(features.isWifiBoostEnabled());
        screen.findViewById(R.id.simple_parent_activity_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(features.isWifiBoostEnabled());
    }

    @Test
    public void anUnsupportedDeviceGetsTheDialogAndStaysOff() {
        VpnSimpleWifiBoostActivity screen = open(VpnSimpleWifiBoostActivity.class).get();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        try {
            screen.findViewById(R.id.simple_parent_activity_button).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(features.isWifiBoostEnabled());
        assertEquals(screen.getFeatureUIConfig().getDisabledButtonText(),
                text(screen, R.id.simple_parent_activity_button));
    }
}
