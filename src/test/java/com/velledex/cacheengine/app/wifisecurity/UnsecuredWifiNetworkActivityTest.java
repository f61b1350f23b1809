package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.velledex.License;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.billing.constants.IntentKeys;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnsecuredWifiNetworkActivityTest {

    private final CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();

    @Before
    public void joinOpenWifi() {
        OpenWifi.join(app, "Cafe", "[ESS]").getSettingsStore().putBoolean(PreferenceKey.NOTIFY_OPEN_WIFI, true);
    }

    private UnsecuredWifiNetworkActivity show() {
        return Robolectric.buildActivity(UnsecuredWifiNetworkActivity.class,
                new Intent(app, UnsecuredWifiNetworkActivity.class).putExtra(IntentKeys.SSID, "Cafe")).setup().get();
    }

    private static void click(final int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void declineRecordsOneVisitAndClosesUntilTheThresholdThenSaysWarningsAreOff() {
        final CaptivePortalState state = show().connectionInfo;
        click(R.id.add_security_dialog_decline_button);
        assertTrue(state.shouldWarnSsid("Cafe"));

        show();
        click(R.id.add_security_dialog_decline_button);
        final UnsecuredWifiNetworkActivity third = show();
        final Dialog warning = ShadowDialog.getLatestDialog();
        click(R.id.add_security_dialog_decline_button);

        // the third decline reaches the threshold (3): a notice says warnings are now off
        assertFalse(state.shouldWarnSsid("Cafe"));
        assertTrue(ShadowDialog.getLatestDialog() != warning);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.remove_warnings_dialog_gotit_button) != null);
        assertFalse(third.isFinishing());
    }

    @Test
    public void declineWithTheBoxCheckedStopsTheWarningsForThatNetworkAtOnce() {
        final UnsecuredWifiNetworkActivity activity = show();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.add_security_dialog_checkbox)).setChecked(true);
        click(R.id.add_security_dialog_decline_button);

        assertFalse(activity.connectionInfo.shouldWarnSsid("Cafe"));
        assertEquals(1, activity.connectionInfo.getSsidsOverThreshold().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addWithTheBoxCheckedRecordsTheLevelThenOpensTheMainScreenWithTheNetworksExtras() {
        // Secure Wi-Fi is enabled once a licence check has stored an active licence.
        ((CacheEngineApplication) app).getComponent().getSettingsStore().putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        final ArrayList<License> saved = new ArrayList<>();
        saved.add(new License());
        final UnsecuredWifiNetworkActivity activity = Robolectric.buildActivity(UnsecuredWifiNetworkActivity.class,
                new Intent(app, UnsecuredWifiNetworkActivity.class).putExtra(IntentKeys.SSID, "Cafe")
                        .putExtra(IntentKeys.SAVED_NETWORKS, saved).putExtra(IntentKeys.SECURE_NETWORKS, new ArrayList<License>()))
                .setup().get();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.add_security_dialog_checkbox)).setChecked(true);
        click(R.id.add_security_dialog_add_button);

        assertFalse(activity.connectionInfo.shouldWarnSsid("Cafe"));
        final Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(VpnSimpleCacheFrontActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Cafe", main.getStringExtra(IntentKeys.SSID));
        assertEquals(saved, main.getSerializableExtra(IntentKeys.SAVED_NETWORKS));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theWarningClosesWhenTheNetworkBecomesSecure() {
        final UnsecuredWifiNetworkActivity activity = show();
        assertFalse(activity.isFinishing());

        OpenWifi.join(app, "Cafe", "[WPA2-PSK-CCMP][ESS]");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
    }
}
