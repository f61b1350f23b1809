package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SecureWifiSettingsTest {

    private final SecureWifiSettings activity = Robolectric.buildActivity(SecureWifiSettings.class).setup().get();
    private final SettingsStore settings = activity.preferences;

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void enter(final int button, final int field, final String text) {
        activity.findViewById(button).performClick();
        ((EditText) latest().findViewById(field)).setText(text);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutALicenceTheScreenSaysSoAndRefusesToSwitchProtectionOn() {
        assertEquals(activity.getString(R.string.secure_wifi_not_licensed),
                ((TextView) activity.findViewById(R.id.secure_wifi_settings_license_status)).getText().toString());

        final CompoundButton toggle = (CompoundButton) activity.findViewById(R.id.secure_wifi_settings_toggle);
        toggle.setPressed(true);
        toggle.setChecked(true);

        assertEquals(activity.getString(R.string.please_purchase_first), shadowOf(latest()).getMessage().toString());
        assertFalse(toggle.isChecked());
        assertFalse(settings.getBoolean(PreferenceKey.WIFI_PRIVACY));
    }

    @Test
    public void theOverrideDialogsStoreWhatIsEnteredAndANumberOnlyWhenItParses() {
        enter(R.id.secure_wifi_settings_throttle_button, R.id.bitrate_set_dialog_edittext, "fast");
        enter(R.id.secure_wifi_settings_mmc_interval_button, R.id.override_set_dialog_edittext, "120");
        enter(R.id.secure_wifi_settings_bp_interval_button, R.id.override_bp_dialog_edittext, "soon");

        assertEquals("fast", settings.getString(PreferenceKey.THROTTLING_MAX_KBPS));
        assertEquals(true, settings.getBoolean(PreferenceKey.MMC_REQUEST_INTERVAL_OVERRIDDEN));
        assertEquals(120L, settings.getLong(PreferenceKey.MMC_REQUEST_INTERVAL));
        assertFalse(settings.getBoolean(PreferenceKey.BP_QUERY_INTERVAL_OVERRIDDEN));
        assertEquals(0L, settings.getLong(PreferenceKey.BP_QUERY_INTERVAL));
    }

    @Test
    public void aResetThatTheLicenceServiceRefusesIsReportedAndTheScreenStays() throws Exception {
        final AlertDialog before = latest();
        activity.findViewById(R.id.secure_wifi_settings_reset_button).performClick();
        for (int i = 0; i < 100 && latest() == before; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Reset client failed", shadowOf(latest()).getMessage().toString());
        assertFalse(activity.isFinishing());
    }
}
