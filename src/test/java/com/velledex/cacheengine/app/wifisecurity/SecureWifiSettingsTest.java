package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.cacheengine.app.misc.SubscriptionsActivityTest;
import com.velledex.common.billing2.LicenseManager;
import com.velledex.common.data.db.LicenseDataSource;
import com.velledex.common.data.db.ProductDataSource;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.DataUsageSchemaFactory;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
    public void turningProtectionOffAndAnsweringNoKeepsItOn() {
        final CompoundButton toggle = (CompoundButton) activity.findViewById(R.id.secure_wifi_settings_toggle);
        settings.putBoolean(PreferenceKey.WIFI_PRIVACY, true);
        toggle.setChecked(true);
        toggle.setPressed(true);
        toggle.setChecked(false);
        toggle.setPressed(false);
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(toggle.isChecked());
        assertTrue(settings.getBoolean(PreferenceKey.WIFI_PRIVACY));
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

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anUnsubscribeGoesThroughLicenseTaskAndUnpaidPlayReportsTheSubscriptionUnavailableAndThePlayClientEndsWithTheScreen()
            throws Exception {
        // a stored, still running Play subscription, as the licence task finds it
        settings.put(PreferenceKey.USERS_EMAIL, "user@example.com");
        settings.put(PreferenceKey.AGENT_NAI, "user@example.com");
        final DatabaseFactory database = new DatabaseFactory(activity, new DataUsageSchemaFactory(), null);
        final ProductDataSource products = new ProductDataSource(database);
        products.open();
        final long now = System.currentTimeMillis();
        products.create("sw", "Secure Wi-Fi", 1L, "", "", "", ProductCategory.SECURE_WIFI.toString(), now, now,
                ProductBillingMethod.GOOGLE_PLAY_STORE.name());
        final LicenseDataSource licenses = new LicenseDataSource(database);
        licenses.open();
        licenses.create("sw", "sw_monthly", ProductCategory.SECURE_WIFI.toString(), "monthly", "sw_monthly", "",
                "Secure Wi-Fi, monthly", "4.99", "USD", "100", 200, false, now + 86400000L, 0L, now, now, "Monthly",
                ProductBillingMethod.GOOGLE_PLAY_STORE.toString(), null, null, null);

        final ActivityController<SecureWifiSettings> controller = Robolectric.buildActivity(SecureWifiSettings.class).setup();
        final SecureWifiSettings screen = controller.get();
        final View unsubscribe = screen.findViewById(R.id.secure_wifi_settings_unsubscribe_button);
        waitFor(() -> unsubscribe.getVisibility() == View.VISIBLE);
        unsubscribe.performClick();
        latest().findViewById(R.id.button1).performClick();
        assertTrue(screen.unsubscribing);
        waitFor(() -> !screen.unsubscribing);

        // Play owns no purchase, so LicenseTask gets no licences back and says so.
        assertFalse(screen.unsubscribing);
        assertEquals(screen.getString(R.string.unable_to_retrieve), shadowOf(latest()).getMessage().toString());

        final LicenseManager play = screen.productManager.getBillingProviders().iterator().next();
        assertTrue(SubscriptionsActivityTest.connected(play));
        controller.destroy();
        assertFalse(SubscriptionsActivityTest.connected(play));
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
