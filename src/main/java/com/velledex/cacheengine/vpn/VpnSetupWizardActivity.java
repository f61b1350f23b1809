/*
 * Runs a step-by-step setup screen, then starts the VPN service and opens the app's main activity.
 * At creation a static check decides whether any setup is still pending; if none is, the activity
 * completes at once and shows no UI. Otherwise it binds the layout, copies Wi-Fi state changes
 * into the shared SetupWizard object and shows the wizard's next step. Each button press asks
 * SetupWizard to perform that step, then either shows the next step or completes. A
 * shared-preference listener leaves for the main UI once the client-disabled flag turns on, and
 * onDestroy releases the receiver, the wizard and the listener.
 */
package com.velledex.cacheengine.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cache.EventBus;
import com.velledex.util.text.StringUtils;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.ui.BrandingStyler;
import com.velledex.cacheengine.ui.RadioPreferenceFragment;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupStepConfig.SetupWizardType;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.common.client.ClientContext;
import com.velledex.resources.R;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.Callback;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.PreferenceKey;
import com.velledex.util.NetworkUtils;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Class for setting up VPN
 */
public class VpnSetupWizardActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One logger is shared by all instances; its messages use the "WIZ" prefix so the wizard's
     * flow can be traced in logs.
     */
    protected static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(VpnSetupWizardActivity.class.getSimpleName());

    @Inject
    protected SettingsStore moboSharedPrefs;
    @Inject
    protected EventBus eventBus;
    @Inject
    protected ServiceManagerState serviceManagerState;
    @Inject
    protected FeatureManager featureManager;
    @Inject
    protected ClientContext clientContext;

    protected View root;
    protected TextView title;
    protected TextView subtitle;
    protected Button button;
    protected TextView description;
    protected View subtitleDescVertMarginView;
    protected ImageView icon;
    protected TextView cancelText;
    protected LinearLayout preferences;

    /**
     * Holds the step list and progress; it is built in onCreate before anything else uses it and
     * is read by the Wi-Fi receiver, the button callbacks and launchMainUI.
     */
    private SetupWizard setupWizard;
    /**
     * Set once the main activity has been started, so that onResume does not start it a second
     * time.
     */
    private boolean isMainUILaunched = false;
    /**
     * Assigned only when the wizard UI is shown; on the early-completion path it stays null.
     */
    private BroadcastReceiver wifiReceiver;

    /**
     * Returns false whenever the config lists no steps. Otherwise returns true if any one holds:
     * the wizard is not marked completed, the VPN is not enabled, Wi-Fi is off and not ignored
     * while secure Wi-Fi or Wi-Fi boost is visible, or opt-in is required but not recorded.
     * Example: steps present, wizard completed, VPN on, both Wi-Fi features hidden and no opt-in
     * needed gives false whatever the Wi-Fi state.
     */
    public static boolean shouldShowWizard(final Context context, final ServiceManagerState serviceManagerState, final SettingsStore appSettings) {
        final SetupWizardConfig setupWizardConfig = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        if (setupWizardConfig.getSteps().size() > 0) {
            final boolean hideSecureWifi = MoboConfigInstance.get().getGlobal().isHideSecureWifi();
            final boolean wifiEnabled = NetworkUtils.isWifiEnabled(context);
            final boolean wifiIgnored = appSettings.getBoolean(PreferenceKey.SETUP_WIFI_STATE_IGNORED);
            final boolean wifiBoostHidden = MoboConfigInstance.get().getGlobal().isHideWifiBoost();
            // Opt-in counts as pending only when the config requires it and OPTIMIZE_OPTED_IN is
            // still false.
            final boolean userOptInReq = (setupWizardConfig.isOptInRequired() && !appSettings.getBoolean(PreferenceKey.OPTIMIZE_OPTED_IN));

            // Check if we should show setup wizard
            return ((!setupWizardConfig.isWizardCompleted(appSettings) || !WizardHelper.isVpnEnabled(context, serviceManagerState) ||
                    ((!hideSecureWifi || !wifiBoostHidden) && !wifiEnabled && !wifiIgnored) || userOptInReq));
        }
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The injection that follows has to run before SetupWizard is built and before
        // shouldShowWizard, because both read the injected fields.
        super.onCreate(savedInstanceState);

        // Inject dependencies
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);

        // Initialize the setup wizard
        setupWizard = new SetupWizard(MoboConfigInstance.get().getGlobal().getSetupWizardConfig(),
                getApplicationContext(), moboSharedPrefs, eventBus, serviceManagerState, featureManager);

        // Check if we should show the setup wizard
        if (!shouldShowWizard(getApplicationContext(), serviceManagerState, moboSharedPrefs)) {
            LOGGER.warn("WIZ: already enabled, just launch activity");
            // Nothing left to set up, proceed directly to main UI
            setupComplete();
            // Returning here skips setContentView and the receiver and listener registration, so
            // the view fields and wifiReceiver stay null for this instance.
            return;
        }

        // There is something left to set up, display the setup wizard
        LOGGER.warn("WIZ: should show wizard");

        // Initialise the UI
        setContentView(R.layout.setup_wizard);
        root = findViewById(R.id.root);
        title = findViewById(R.id.setup_title);
        subtitle = findViewById(R.id.setup_subtitle);
        button = findViewById(R.id.setup_button);
        description = findViewById(R.id.setup_description);
        subtitleDescVertMarginView = findViewById(R.id.setup_subtitle_desc_vert_margin);
        cancelText = findViewById(R.id.setup_cancel_text);
        icon = findViewById(R.id.setup_icon);
        preferences = findViewById(R.id.setup_preferences);

        // The receiver listens only for Wi-Fi state changes and keeps setupWizard.wifiEnabled in
        // step with them while the wizard is open.
        final IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // If the extra is missing, the value defaults to WIFI_STATE_UNKNOWN, which matches
                // neither branch; the enabling and disabling states also leave the flag unchanged.
                final int wifi_state = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifi_state == WifiManager.WIFI_STATE_ENABLED) {
                    LOGGER.warn("WIZ: WIFI state enabled");
                    setupWizard.wifiEnabled = true;
                } else if (wifi_state == WifiManager.WIFI_STATE_DISABLED) {
                    setupWizard.wifiEnabled = false;
                }
            }
        };
        // Registered before the wizard starts, so Wi-Fi changes during its run are seen; onDestroy
        // unregisters it.
        registerReceiver(wifiReceiver, wifiFilter);

        // start() is paired with the stop() call in onDestroy.
        setupWizard.start();

        // Watch for the client being disabled while the wizard is shown
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        findViewById(R.id.toolbar);
        final ImageView logoImage = findViewById(R.id.logo_image);
        // The logo comes from the client context, so each client can show its own image.
        logoImage.setImageResource(clientContext.getLogoResId());

        // Runs after the views are bound, because it styles the button; it is protected so a
        // subclass can change the branding.
        customiseUI();
    }

    protected void customiseUI() {
        // Branding for setup wizard. Note this is also done for wizard steps as part of the step config (see below).
        BrandingStyler.styleAppBar((AppBarLayout) findViewById(R.id.appbar_layout));
        BrandingStyler.styleButton(button, true);
    }

    /**
     * Runs on each return to the foreground, so a change made outside the activity shows up in the
     * current step.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Update the UI for the current step
        displayCurrentStep();

        // If there's no pending step then we're good to proceed to the main UI
        if (!isMainUILaunched && setupWizard.isCompleted() &&
                (MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients().length == 0 ||
                        moboSharedPrefs.getBoolean(PreferenceKey.ACTIVATION_EMAIL_SENT))) {
            // The main UI opens only when it has not been opened yet, the wizard is complete, and
            // either no activation email recipients are configured or the email was already sent.
            // Example: two recipients and ACTIVATION_EMAIL_SENT false keep the wizard open.
            launchMainUI();
        }
    }

    /**
     * Binds one step config onto the shared views; each optional text hides its view when it is
     * empty.
     */
    private void displayStep(final SetupStepConfig step) {
        LOGGER.warn("WIZ: showing setup UI for: {}", step.getAction());
        if (step.getCancelButtonText().isEmpty()) {
            cancelText.setVisibility(View.GONE);
        } else {
            cancelText.setText(step.getCancelButtonText());
            // ORing in UNDERLINE_TEXT_FLAG keeps any paint flags already set and only adds the
            // underline.
            cancelText.setPaintFlags(cancelText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            cancelText.setVisibility(View.VISIBLE);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View v) {
                    LOGGER.warn("SETUPWIZ: cancel clicked");
                    cancelTextClicked();
                }
            });
        }

        // The spacer is hidden by default and shown only when both the description and the
        // subtitle are non-empty.
        subtitleDescVertMarginView.setVisibility(View.GONE);
        if (step.getDescriptionText().isEmpty()) {
            description.setVisibility(View.GONE);
        } else {
            // The description is HTML after app-name substitution; LinkMovementMethod makes its
            // links respond to taps.
            description.setText(Html.fromHtml(UIHelper.replaceAppName(this, step.getDescriptionText())));
            description.setMovementMethod(LinkMovementMethod.getInstance());
            description.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(step.getSubtitle())) {
                subtitleDescVertMarginView.setVisibility(View.VISIBLE);
            }
        }

        title.setText(Html.fromHtml(UIHelper.replaceAppName(this, step.getTitle())));
        subtitle.setText(Html.fromHtml(UIHelper.replaceAppName(this, step.getSubtitle())));

        button.setText(step.getButtonText());
        // The listener is replaced on every display so its closure holds the step now shown. On
        // success it completes or shows the next step; on failure the current step stays on
        // screen.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                LOGGER.warn("WIZ: setup button clicked");
                setupWizard.performStep(step, new Callback() {
                    @Override
                    public final void callback(final Object value) {
                        // The callback delivers a Boolean in an Object, which is cast and unboxed
                        // here.
                        final boolean success = (Boolean) value;
                        LOGGER.warn("WIZ: performStep: {}", success);
                        if (success) {
                            if (setupWizard.isCompleted()) {
                                setupComplete();
                            } else {
                                displayCurrentStep();
                            }
                        }
                    }
                });
            }
        });

        // The step type picks the extra area: BOND_SETTING shows radio preferences, DISPLAY_ONLY
        // hides them and may show an icon, and DATA_COLLECTION adds nothing.
        if (step.getType().equals(SetupWizardType.BOND_SETTING)) {
            setupPreferencesView(step);
        } else if (step.getType().equals(SetupWizardType.DISPLAY_ONLY)) {
            preferences.setVisibility(View.GONE);

            // The image name is taken from the wizard's next step and looked up as a drawable by
            // name in this app's package.
            final String imageName = setupWizard.getNextStep().getImageName();
            if (!imageName.isEmpty()) {
                int id = getResources().getIdentifier(imageName, "drawable", getPackageName());
                // id will be 0 if the resource is not found.
                if (id == 0) {
                    // When getIdentifier returns 0, the icon keeps whatever image and visibility
                    // it had before.
                    LOGGER.error("Unknown image {}", imageName);
                } else {
                    icon.setImageResource(id);

                    // A found image is shown only if the step's showIcon flag is set.
                    icon.setVisibility(step.isShowIcon() ? View.VISIBLE : View.GONE);
                }
            }
        } else if (step.getType().equals(SetupWizardType.DATA_COLLECTION)) {
            // Nothing extra is shown for data collection steps
        }

        // Branding runs last, once text and visibility for this step are set.
        BrandingStyler.styleSetupStep(MoboConfigInstance.get().getGlobal(), step, root, button, title, subtitle, description);
    }


    /**
     * A null next step is handled like completion but logged as an error, because the wizard was
     * not marked complete.
     */
    private void displayCurrentStep() {
        final SetupStepConfig current = setupWizard.getNextStep();
        LOGGER.warn("WIZ: displayCurrentStep {}", current);
        if (setupWizard.isCompleted() || current == null) {
            if (current == null) {
                LOGGER.error("Bypassing setup while incomplete");
            } else {
                LOGGER.warn("WIZ: displayCurrentStep setupComplete");
            }
            setupComplete();
        } else {
            displayStep(current);
        }
    }

    /**
     * Shows the preference area in place of the icon; for bonding steps it hosts a radio fragment
     * bound to WIFI_BONDING_POLICY.
     */
    private void setupPreferencesView(final SetupStepConfig step) {
        preferences.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        if (step.getType().equals(SetupWizardType.BOND_SETTING)) {
            // Replace the preferences with a fresh fragment
            preferences.removeAllViews();
            final WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
            RadioPreferenceFragment preferenceFragment =
                    new RadioPreferenceFragment(moboSharedPrefs, PreferenceKey.WIFI_BONDING_POLICY,
                            wifiBonding.getSettingsDescriptions(), wifiBonding.getPolicyNames(), step);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(preferences.getId(), preferenceFragment);
            transaction.commit();

        }

        // This replaces the listener displayStep has just set, with the same perform-then-advance
        // behavior.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                LOGGER.warn("WIZ: setup button clicked");
                setupWizard.performStep(step, new Callback() {
                    @Override
                    public final void callback(final Object value) {
                        final boolean success = (Boolean) value;
                        LOGGER.warn("WIZ: performStep: {}", success);
                        if (success) {
                            if (setupWizard.isCompleted()) {
                                setupComplete();
                            } else {
                                displayCurrentStep();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * PROMPT_VPN and OPTIMIZE_CELLULAR are matched by comparing the action string with the enum
     * names.
     */
    private void cancelTextClicked() {
        // For VPN and cellular steps, ask the user whether to quit the wizard
        final SetupStepConfig step = setupWizard.getNextStep();
        if (step != null &&
                (step.getAction().equals(SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.name()) ||
                        step.getAction().equals(SetupStepConfig.SetupWizardStepAction.OPTIMIZE_CELLULAR.name()))) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.setup_wiz_cancel_title);
            builder.setMessage(R.string.setup_wiz_cancel_message);
            builder.setNegativeButton(R.string.setup_wiz_cancel_negative, new DialogInterface.OnClickListener() {
                public final void onClick(final DialogInterface dialog, final int id) {
                    // Quitting finishes the activity without marking the wizard complete or
                    // starting the VPN.
                    VpnSetupWizardActivity.this.finish();
                }
            });
            builder.setPositiveButton(R.string.setup_wiz_cancel_positive, new DialogInterface.OnClickListener() {
                public final void onClick(final DialogInterface dialog, final int id) {
                    return;
                }
            });

            // The dialog cannot be dismissed by back or an outside tap, so the user has to pick a
            // button.
            builder.setCancelable(false);
            builder.show();
        } else {
            // Every step that is not VPN or cellular gets the Wi-Fi prompt.
            LOGGER.warn("WIZ: wifi prompt");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.setup_wiz_cancel_wifi_title);
            builder.setMessage(R.string.setup_wiz_cancel_wifi_message);
            builder.setNegativeButton(R.string.setup_wiz_cancel_wifi_negative, new DialogInterface.OnClickListener() {
                public final void onClick(final DialogInterface dialog, final int id) {
                    // Setting SETUP_WIFI_STATE_IGNORED makes shouldShowWizard stop counting Wi-Fi
                    // being off as pending setup.
                    moboSharedPrefs.putBoolean(PreferenceKey.SETUP_WIFI_STATE_IGNORED, true);
                    setupWizard.skipWifiStep();
                    displayCurrentStep();
                }
            });
            builder.setPositiveButton(R.string.setup_wiz_cancel_wifi_position, new DialogInterface.OnClickListener() {
                public final void onClick(final DialogInterface dialog, final int id) {
                    // With no callback the result is not awaited; skipping and redisplay run at
                    // once.
                    setupWizard.performStep(step, null);
                    setupWizard.skipWifiStep();
                    displayCurrentStep();
                }
            });

            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Marks the wizard completed, sends command code 111 to ServiceManager unless the client is
     * disabled, then tries to open the main UI.
     */
    private void setupComplete() {
        LOGGER.warn("WIZ: Setup is complete");

        setupWizard.onWizardCompleted();

        // Start the VPN unless the client is disabled
        final boolean isDisabled = moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED);
        if (!isDisabled) {
            LOGGER.warn("WIZ: starting VPN");
            ServiceManager.sendCommandWithCode(this, 111);
        }

        launchMainUI();

    }

    /**
     * Trace: no pending steps and VPN off shows the next step again and stays; no pending steps,
     * VPN on and one feature displayed stays without changes; any pending step opens the main UI.
     */
    private void launchMainUI() {

        final boolean vpnEnabled = WizardHelper.isVpnEnabled(getApplicationContext(), serviceManagerState);

        // Stay in the wizard while no step is pending and either the VPN is off or only one feature is displayed;
        // if the VPN is off, show the next step again.
        if ((!setupWizard.hasPendingSteps() && (!vpnEnabled ||
                MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() == 1))) {

            if (!vpnEnabled) {
                displayStep(setupWizard.getNextStep());
            }

        } else {
            LOGGER.warn("WIZ6");
            isMainUILaunched = true;
            final Intent intent = new Intent(this, clientContext.getMainActivityClass());
            // Clearing the task, plus finish(), keeps the wizard out of the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("setup_wizard_done", true);
            if (getIntent() != null) {
                // enable_and_close is passed on from the launching intent, defaulting to false.
                intent.putExtra("enable_and_close", getIntent().getBooleanExtra("enable_and_close", false));
            }
            startActivity(intent);
            finish();
        }
    }

    /**
     * Any change in the default shared preferences calls this; only the client-disabled key,
     * compared ignoring case, is acted on.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        LOGGER.warn("WIZ: SetupActivity share pref: {}", key);
        // Leave the wizard once the client has been disabled
        if (key.equalsIgnoreCase(PreferenceKey.MMC_CLIENT_DISABLED.getKey())) {
            final boolean isDisabled = moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED);

            // Turning the client back on does nothing here; only disabling leaves the wizard.
            if (isDisabled) {
                LOGGER.warn("WIZ: DISABLED, move on!!");
                launchMainUI();
            }
        }
    }

    @Override
    public void onDestroy() {
        // All three unregistrations share one try, so an exception is logged and super.onDestroy
        // still runs; on the early-completion path the receiver and the listener were never
        // registered.
        try {
            CacheUtilities.safeUnregisterReceiver(this, wifiReceiver);

            setupWizard.stop();

            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            LOGGER.warn("WIZ: setup wizard unregistration error: {}", e);
        }
        super.onDestroy();
    }

}
