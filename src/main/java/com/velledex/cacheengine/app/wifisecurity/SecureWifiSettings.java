package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.License;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.client.ClientContext;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.resources.R;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.SystemEvents;
import com.velledex.settings.logging.LoggerProvider;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The Secure Wi-Fi settings screen: the licence state, the protection switch, the option to
 * protect secured networks too, the licence's unsubscribe, the Do-Not-Warn list, the CCPA
 * requests and, in developer mode, the overrides and the client reset.
 *
 * Its handlers stand as the files SecureWifiSettings$N; javac names a class's own anonymous
 * classes the same way, so this class has none (lambdas and named classes only).
 */
public class SecureWifiSettings extends AppCompatActivity {

    static final Logger LOG = LoggerProvider.INSTANCE.getLogger(SecureWifiSettings.class.getSimpleName());

    /** While set, the Secure Wi-Fi service posts no warning or prompt. */
    static final AtomicBoolean warningsSuppressed = new AtomicBoolean(false);

    /** Counts the resumes of the Do-Not-Warn list. */
    static int resumeCount = 0;

    @Inject
    SettingsStore preferences;
    @Inject
    NetworkInfoProvider networkMonitor;
    @Inject
    NetworkInfo2 wifiInfo;
    @Inject
    ServiceManagerState eventNotifier;
    @Inject
    ClientContext activityProvider;
    @Inject
    ProductManagerFactory productManagerFactory;

    ProductManager productManager;
    ProductForClient productInfo;
    SecureWifiState secureWifiState;
    CompoundButton secureWifiToggle;
    CheckBox optionCheckBox;
    TextView licenseStatus;
    String entrySource;
    boolean unsubscribing = false;
    final AtomicBoolean captivePortalIgnored = new AtomicBoolean(false);
    final AtomicBoolean captivePortalCheckRunning = new AtomicBoolean(false);
    private License license;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        setContentView(R.layout.secure_wifi_settings);
        entrySource = getIntent().getStringExtra("analytics_flow_tag");
        productManager = productManagerFactory.createProductManager(ProductCategory.SECURE_WIFI, true);
        productInfo = new ProductForClient();
        productInfo.setProductName(getString(R.string.secure_wifi_title));
        secureWifiState = new SecureWifiState(preferences);

        secureWifiToggle = (CompoundButton) findViewById(R.id.secure_wifi_settings_toggle);
        secureWifiToggle.setOnCheckedChangeListener(new SecureWifiSettings$61(this));
        optionCheckBox = (CheckBox) findViewById(R.id.secure_wifi_settings_option_checkbox);
        optionCheckBox.setOnClickListener(view -> onOptionClicked());
        licenseStatus = (TextView) findViewById(R.id.secure_wifi_settings_license_status);
        findViewById(R.id.secure_wifi_settings_do_not_warn_button).setOnClickListener(
                view -> startActivity(new Intent(this, DoNotWarnListActivity.class)));
        findViewById(R.id.secure_wifi_settings_unsubscribe_button).setOnClickListener(view -> showUnsubscribeDialog());
        findViewById(R.id.secure_wifi_settings_ccpa_button).setOnClickListener(view -> showCcpaDialog());
        findViewById(R.id.secure_wifi_settings_throttle_button).setOnClickListener(new SecureWifiSettings$3(this));
        findViewById(R.id.secure_wifi_settings_mmc_interval_button).setOnClickListener(new SecureWifiSettings$4(this));
        findViewById(R.id.secure_wifi_settings_bp_interval_button).setOnClickListener(new SecureWifiSettings$5(this));
        findViewById(R.id.secure_wifi_settings_reset_button).setOnClickListener(view -> new ResetTask(this).execute());
        new LicenseTask(null, 0).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshViews();
        if (!captivePortalCheckRunning.getAndSet(true)) {
            new Thread(new SecureWifiSettings$38(this)).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        productManager.shutdown();
    }

    /** Draws the licence state, the switch and the option box from the stored settings. */
    void refreshViews() {
        final boolean licensed = preferences.getBoolean(PreferenceKey.LICENSE_ACTIVE);
        licenseStatus.setText(licensed ? R.string.secure_wifi_licensed : R.string.secure_wifi_not_licensed);
        secureWifiToggle.setChecked(licensed && secureWifiState.isUserEnabled());
        optionCheckBox.setChecked(secureWifiState.isOptionEnabled());
        findViewById(R.id.secure_wifi_settings_unsubscribe_button).setVisibility(license != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.secure_wifi_settings_dev_options).setVisibility(preferences.isDevModeEnabled() ? View.VISIBLE : View.GONE);
    }

    private void onOptionClicked() {
        if (!optionCheckBox.isChecked()) {
            secureWifiState.setOptionEnabled(false);
            eventNotifier.onSystemEventAsync(SystemEvents.SystemEventType.SETTINGS_CHANGE);
            refreshViews();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.protect_secure_wifis_confirmation)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    secureWifiState.setOptionEnabled(true);
                    eventNotifier.onSystemEventAsync(SystemEvents.SystemEventType.SETTINGS_CHANGE);
                    refreshViews();
                })
                .setNegativeButton(R.string.no, new SecureWifiSettings$31(this))
                .show();
    }

    void enableSecureWifi() {
        LOG.warn("turned on secure wifi");
        secureWifiState.setUserEnabled(true);
        secureWifiToggle.setChecked(true);
        eventNotifier.onSystemEventAsync(SystemEvents.SystemEventType.SETTINGS_CHANGE);
    }

    /** Turns protection off: the VPN is told that Wi-Fi privacy is disabled. */
    static void access$3000(final SecureWifiSettings settings) {
        settings.secureWifiState.setUserEnabled(false);
        settings.sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").setPackage(settings.getPackageName()).putExtra("command", 301));
        settings.refreshViews();
    }

    void showMessageDialog(final String title, final String message, final String buttonText, final boolean finishOnClick) {
        if (isFinishing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false);
        if (finishOnClick) {
            builder.setPositiveButton(buttonText, new SecureWifiSettings$58(this));
        } else {
            builder.setPositiveButton(buttonText, (dialog, which) -> dialog.dismiss());
        }
        builder.show();
    }

    private void showUnsubscribeDialog() {
        if (license == null) {
            return;
        }
        final View view = LayoutInflater.from(this).inflate(R.layout.two_button_dialog, null);
        ((TextView) view.findViewById(R.id.dialog_description)).setText(getString(R.string.unsubscribe_confirmation, license.getProductId()));
        final Button unsubscribe = (Button) view.findViewById(R.id.button1);
        unsubscribe.setText(R.string.unsubscribe);
        final Button keep = (Button) view.findViewById(R.id.button2);
        keep.setText(R.string.keep_security);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).show();
        unsubscribe.setOnClickListener(new SecureWifiSettings$46(this, license, dialog));
        keep.setOnClickListener(new SecureWifiSettings$47(this, license, dialog));
    }

    private void showCcpaDialog() {
        final SecureWifiSettings$67 listener = new SecureWifiSettings$67(this);
        new AlertDialog.Builder(this)
                .setMessage(R.string.ccpa_dialog_message)
                .setPositiveButton(R.string.ccpa_know, listener)
                .setNegativeButton(R.string.ccpa_delete, listener)
                .setNeutralButton(android.R.string.cancel, listener)
                .show();
    }

    /** Shows the unsubscribe result: refresh the screen or close it. */
    private void showUnsubscribeResult() {
        final View view = LayoutInflater.from(this).inflate(R.layout.two_button_dialog, null);
        ((TextView) view.findViewById(R.id.dialog_description)).setText(R.string.unsubscribe_done);
        final Button refresh = (Button) view.findViewById(R.id.button1);
        refresh.setText(R.string.ok);
        final Button close = (Button) view.findViewById(R.id.button2);
        close.setText(R.string.close);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).show();
        refresh.setOnClickListener(new SecureWifiSettings$42(this, dialog));
        close.setOnClickListener(new SecureWifiSettings$43(this));
    }

    /** The protection settings the screen switches, kept in the settings store. */
    static final class SecureWifiState {
        private final SettingsStore preferences;

        SecureWifiState(final SettingsStore preferences) {
            this.preferences = preferences;
        }

        boolean isUserEnabled() {
            return preferences.getBoolean(PreferenceKey.WIFI_PRIVACY);
        }

        void setUserEnabled(final boolean enabled) {
            preferences.putBoolean(PreferenceKey.WIFI_PRIVACY, enabled);
        }

        boolean isOptionEnabled() {
            return preferences.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS);
        }

        void setOptionEnabled(final boolean enabled) {
            preferences.putBoolean(PreferenceKey.PROTECT_SECURE_WIFIS, enabled);
        }
    }

    /**
     * Talks to the licence services off the main thread: mode 0 loads the licences, mode 2
     * unsubscribes the given licence.
     */
    final class LicenseTask extends AsyncTask<Void, Void, List<License>> {
        private final License target;
        private final int mode;

        LicenseTask(final License license, final int mode) {
            this.target = license;
            this.mode = mode;
        }

        @Override
        protected List<License> doInBackground(final Void... params) {
            try {
                if (mode == 2) {
                    return productManager.unsubscribe(target);
                }
                return productManager.getProductHolder(false).getLicenses();
            } catch (Exception ex) {
                LOG.error("licence task {} failed", mode, ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<License> licenses) {
            unsubscribing = false;
            if (licenses == null) {
                runOnUiThread(new SecureWifiSettings$32(SecureWifiSettings.this));
                return;
            }
            if (mode == 2) {
                if (licenses.isEmpty()) {
                    productManager.handleUnsubscribeFail2(target);
                }
                showUnsubscribeResult();
                return;
            }
            license = null;
            for (final License each : licenses) {
                if (!each.isExpired()) {
                    license = each;
                }
            }
            refreshViews();
        }
    }

    /** Resets the client's licences on the server and here, then restarts from the launch screen. */
    static final class ResetTask extends AsyncTask<Void, Void, Boolean> {
        final SecureWifiSettings settings;

        ResetTask(final SecureWifiSettings settings) {
            this.settings = settings;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            return settings.productManager.resetClient();
        }

        @Override
        protected void onPostExecute(final Boolean done) {
            if (done) {
                settings.runOnUiThread(new SecureWifiSettings$ResetTask$1(this));
            } else {
                settings.showMessageDialog("Secure Wi-Fi", "Reset client failed", settings.getString(R.string.ok), false);
            }
        }
    }
}
