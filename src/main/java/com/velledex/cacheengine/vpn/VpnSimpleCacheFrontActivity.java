/*
 * VPN variant of the cache front screen. onResume runs a decision chain: disabled-client dialog,
 * trial-expiry exit, setup-wizard redirect, activation email, permission prompts, service start,
 * VPN consent check and trial survey or feedback. Work that needs an AOID waits behind a
 * non-cancelable progress dialog, with pendingRegistrationReason recording what to run.
 * onSharedPreferenceChanged runs that work once the AOID changes, so the listener registered in
 * onCreate must stay registered until onDestroy. Surveys appear as a SurveyFragment; a completed
 * survey restarts the activity with its current intent.
 */
package com.velledex.cacheengine.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.settings.SurveyFragment;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.util.ServiceStarter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnSimpleCacheFrontActivity extends SimpleCacheFrontActivity implements SurveyFragment.SurveyExitListener {
    /**
     * When this extra is true, onResume skips the setup-wizard redirect.
     */
    public static final String EXTRA_SETUPWIZARD_DONE = "setup_wizard_done";
    private static final String SURVEY_FRAGMENT_TAG = "survey_fragment_tag";
    /**
     * Filled lazily by OEMCompatability from the config's OEM whitelist and kept for the
     * activity's lifetime.
     */
    private String[] oems = null;
    /**
     * onPause resets this to true, and a cancelled consent screen sets it false. A cancel
     * therefore suppresses the next onResume consent check unless force_check_vpn is set, and the
     * following pause re-arms it.
     */
    private boolean showVpnDialog = true;
    /**
     * Together with promptedLocationPermission, limits the wifi-boost scan-permission check in
     * onResume to one run per activity instance.
     */
    private boolean shouldShowLocationPermission = true;
    private boolean promptedLocationPermission = false;
    private EmailHelper emailHelper;
    private ProgressDialog progressDialog;
    private boolean showSurveyFromNotification;
    private SurveyFragment surveyFragment = null;
    /**
     * An AOID equal to this value means registration has not assigned one yet; waitForRegistration
     * and onSharedPreferenceChanged both compare against it.
     */
    private long defaultAOID = -1;
    /**
     * Blocks a second survey fragment from being added while one is showing; onSurveyExit clears
     * it.
     */
    protected boolean showingSurvey = false;
    /**
     * Limits the trial reminder dialog to once per activity instance.
     */
    protected boolean promptedFeedback = false;
    /**
     * Set by the feedback dialog's yes button. It stays true, so every later survey lookup in this
     * instance asks as if a survey were requested.
     */
    protected boolean showSurveyFeedback = false;

    private PendingRegistrationReason pendingRegistrationReason = PendingRegistrationReason.NOT_WAITING;

    // What to do once the AOID has been assigned after the registration wait dialog
    enum PendingRegistrationReason {
        NOT_WAITING,
        ACTIVATION_EMAIL,
        SURVEY;
    }

    /**
     * True from the moment the progress dialog is shown until the AOID change is handled. This
     * keeps repeated onResume calls from stacking dialogs or replacing the pending reason.
     */
    private boolean waitingForRegistration = false;
    /**
     * Built once in onCreate and reused, so promptForDataUsagePermission can test isShowing
     * instead of creating duplicates.
     */
    private Dialog usagePermissionPrompt;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moboSharedPrefs.setBoolean(PreferenceKey.ALLOW_DISABLE, false);
        // Needed for the AOID and MMC_CLIENT_DISABLED reactions in onSharedPreferenceChanged;
        // onDestroy removes it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        usagePermissionPrompt = makeUsagePermissionPromptDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Without this, onResume would keep reading extras such as show_survey, enable_and_close
        // and force_check_vpn from the first intent.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        this.showVpnDialog = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        boolean setupWizardCompleted = getIntent().getBooleanExtra(EXTRA_SETUPWIZARD_DONE, false);
        // Set true only by the wizard redirect below. That then blocks both the VPN consent check
        // and the trial survey block later in this method.
        this.ui.enabled = false;
        Intent intent = getIntent();
        this.showSurveyFromNotification = intent.getBooleanExtra("show_survey", false);
        // Removing the extra consumes a notification's survey request, so a later resume with the
        // same intent does not treat it as new.
        intent.removeExtra("show_survey");
        LOGGER.warn("Survey: onResume: setupWizardCompleted={} MMC_DISABLE={} showSurvey: {}", Boolean.valueOf(setupWizardCompleted), Boolean.valueOf(this.moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)), Boolean.valueOf(this.showSurveyFromNotification));
        this.trialUtils.scheduleInstallReminders();
        // A disabled client skips the wizard, email, permissions, service start and VPN check. The
        // trial block after this if/else still runs.
        if (this.moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
            onMMCClientDisable();
        } else {
            // On an expired trial, super.onResume runs first. If the current phase's survey is
            // done, the presenter is initialized and the rest of this method is skipped.
            if (TrialSurveyManager.isTrialEnabled() && TrialSurveyManager.isTrialExpired()) {
                super.onResume();
                if (this.presenter.trialTracker.isSurveyCompleted(this.presenter.trialTracker.getCurrentPhase())) {
                    this.presenter.initialize();
                    return;
                }
            }
            if (!setupWizardCompleted && VpnSetupWizardActivity.shouldShowWizard(getApplicationContext(), this.serviceManagerState, this.moboSharedPrefs)) {
                LOGGER.warn("WIZ: start setup wizard");
                // enable_and_close is copied to the wizard so it can apply the same
                // close-after-enable behaviour.
                Intent wizardIntent = new Intent(this, this.clientContext.getSetupWizardClass());
                if (intent != null) {
                    wizardIntent.putExtra("enable_and_close", intent.getBooleanExtra("enable_and_close", false));
                }
                startActivity(wizardIntent);
                finish();
                this.ui.enabled = true;
            } else if (MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients().length > 0 && !moboSharedPrefs.getBoolean(PreferenceKey.ACTIVATION_EMAIL_SENT)) {
                LOGGER.warn("WIZ: setup is complete, sending email");
                if (this.emailHelper == null) {
                    this.emailHelper = new EmailHelper(this.moboSharedPrefs, this);
                }
                if (!waitForRegistration(getString(R.string.registration_progress_dialog_email), PendingRegistrationReason.ACTIVATION_EMAIL)) {
                    this.emailHelper.sendActivationEmail();
                }
                LOGGER.warn("WIZ: Activation email required.");
            } else {
                if (this.featureManager.isWifiBoostEnabled() && this.shouldShowLocationPermission && !this.promptedLocationPermission) {

                    if (!CacheUtilities.checkWifiBoostScanPermission(this)) {
                        this.shouldShowLocationPermission = false;
                    }
                    this.promptedLocationPermission = true;
                }

                LOGGER.warn("WIZ: Activation email already sent.");
                // Permission prompts happen only on this branch, not on the wizard or email paths.
                handlePermissions();
            }
            // Starts the service on every resume of an enabled client, even right after
            // redirecting to the wizard.
            ServiceStarter.start(this, new Intent(getApplicationContext(), VpnCacheService.class), this.platformRestrictions);
            // Consent is checked only when ENABLED is true, the wizard was not launched, and
            // either the dialog is armed or force_check_vpn was passed. Example: a user who
            // cancelled consent has showVpnDialog false, so the check is skipped unless the intent
            // forces it.
            if (this.moboSharedPrefs.getBoolean(PreferenceKey.ENABLED) && ((this.showVpnDialog || shouldForceCheckVpn()) && !this.ui.enabled)) {
                LOGGER.warn("VpnSimpleActivity: checkVpn()");
                checkVpn();
            }
        }
        if (this.trialUtils.getCurrentPhase() != null) {
            String waitMessage = null;
            // A pending survey picks the survey-specific wait message; otherwise the generic
            // registration message is used.
            if (this.trialUtils.getSurveyToShow(this.showSurveyFromNotification) != null) {
                waitMessage = getString(R.string.registration_progress_dialog_trial_survey);
            } else {
                waitMessage = getString(R.string.registration_progress_dialog);
            }
            // Proceeds only when the AOID is already set. A pending reminder then gets the
            // feedback dialog once; otherwise the survey is considered.
            if (!this.ui.enabled && (waitMessage == null || !waitForRegistration(waitMessage, PendingRegistrationReason.SURVEY))) {
                if (!this.showSurveyFromNotification && !this.promptedFeedback && this.trialUtils.isReminderPending(this.trialUtils.getCurrentPhase())) {
                    launchFeedbackDialog(this.trialUtils.getCurrentPhase().getSurvey().getReminder());
                    this.promptedFeedback = true;
                } else {
                    showTrialSurveyIfNeeded();
                }
            }
        }
       super.onResume();
    }

    private void showTrialSurveyIfNeeded() {
        if (TrialSurveyManager.isTrialEnabled() && !this.showingSurvey) {
            // Passing true when the survey came from a notification or the feedback dialog lets
            // trialUtils return a phase it would otherwise hold back.
            TrialPhaseConfig phaseToShow = this.trialUtils.getSurveyToShow(this.showSurveyFromNotification || this.showSurveyFeedback);
            if (phaseToShow != null) {
                startWebSurveyActivity(phaseToShow);
                this.showingSurvey = true;
            }
        }
    }

    // Shows a progress dialog until the AOID is assigned; returns true while waiting for it
    private boolean waitForRegistration(String waitMessage, PendingRegistrationReason reason) {
        // An assigned AOID returns false, so callers run their work immediately.
        if (this.moboSharedPrefs.getLong(PreferenceKey.AOID) != this.defaultAOID) {
            LOGGER.warn("survey: AOID has been set: {} ", Boolean.valueOf(this.moboSharedPrefs.getLong(PreferenceKey.AOID) != this.defaultAOID));
            return false;
        }
        // Only the first call shows the dialog and records its reason. Example: if the email
        // branch is already waiting, the trial block's call returns true without replacing
        // ACTIVATION_EMAIL, so no survey runs automatically after registration.
        if (!this.waitingForRegistration) {
            LOGGER.warn("launchRegistrationDialog");
            this.moboSharedPrefs.setBoolean(PreferenceKey.MMC_WAITING_FOR_REGISTRATION, true);
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage(waitMessage);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.waitingForRegistration = true;
            this.pendingRegistrationReason = reason;
        }
        return this.waitingForRegistration;
    }

    @Override
    public void onStateChanged(Context context, int error) {
        super.onStateChanged(context, error);
    }

    private void checkVpn() {
        // With consent already granted the VPN starts now; otherwise isVpnPrepared has opened the
        // consent screen and onActivityResult continues the flow.
        if (VpnPrepareHelper.isVpnPrepared(this, this.serviceManagerState, this.moboSharedPrefs)) {
            startVpn();
            this.presenter.showSetupWizardIfNeeded();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111) {
            finish();
        } else if (resultCode == RESULT_OK) {
            LOGGER.warn("HASVPN to true");
            this.moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, true);
            startVpn();
            this.presenter.showSetupWizardIfNeeded();
        } else if (resultCode == RESULT_CANCELED) {
            // Suppresses the consent check until the next pause, then closes the screen if the
            // intent asked for enable_and_close.
            this.showVpnDialog = false;
            if (shouldCloseActivity()) {
                finish();
            }
        }
    }

    private void showIncompatabilityDialog(final SettingsStore settings, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = LayoutInflater.from(context).inflate(R.layout.incompatability_dialog, null);
        // The OK button, not dismissal, runs checkVpn. A dialog cancelled by back or an outside
        // tap does not start the consent check from here.
        builder.setTitle("Compatibility Warning").setCancelable(true).setView(view);
        final AlertDialog dialog = builder.create();
        final CheckBox showAgainCheckbox = (CheckBox) view.findViewById(R.id.show_again);
        view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // WHITELIST_CHECKBOX is stored as the opposite of the show_again checkbox state.
                if (showAgainCheckbox.isChecked()) {
                    settings.setBoolean(PreferenceKey.WHITELIST_CHECKBOX, false);
                } else {
                    settings.setBoolean(PreferenceKey.WHITELIST_CHECKBOX, true);
                }
                dialog.dismiss();
                VpnSimpleCacheFrontActivity.this.checkVpn();
            }
        });
        // Marks the warning as shown before displaying it, so OEMCompatability will not offer it
        // again.
        settings.setBoolean(PreferenceKey.WHITELIST_SHOWN, true);
        dialog.show();
    }

    // Warns once on API 19 devices whose manufacturer is not on the OEM whitelist
    private void OEMCompatability(Context context) {
        if (this.oems == null) {
            this.oems = MoboConfigInstance.get().getGlobal().getOemWhitelist().values().toArray(new String[0]);
        }
        String deviceModel = Build.MANUFACTURER;
        boolean whitelistedDevice = false;
        // A null or empty whitelist, or a null manufacturer, leaves the device unmatched.
        if (!(this.oems == null || this.oems.length <= 0 || deviceModel == null)) {
            String[] strArr = this.oems;
            for (String oem : strArr) {
                if (oem.equalsIgnoreCase(deviceModel)) {
                    whitelistedDevice = true;
                }
            }
        }
        boolean incompatibleDevice = false;
        if (!whitelistedDevice && !this.moboSharedPrefs.getBoolean(PreferenceKey.WHITELIST_CHECKBOX) && !this.moboSharedPrefs.getBoolean(PreferenceKey.WHITELIST_SHOWN) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            incompatibleDevice = true;
        }
        if (incompatibleDevice) {
            showIncompatabilityDialog(this.moboSharedPrefs, context);
        }
    }

    private boolean shouldCloseActivity() {
        return getIntent().getBooleanExtra("enable_and_close", false);
    }

    private boolean shouldForceCheckVpn() {
        return getIntent().getBooleanExtra("force_check_vpn", false);
    }

    private void startVpn() {
        // The same command code VpnPrepareHelper.startVpnIfNeeded sends after starting the
        // service.
        ServiceManager.sendCommandWithCode(this, 111);
        if (shouldCloseActivity()) {
            finish();
        }
    }

    @Override
    public void startCacheService() {
        ServiceStarter.start(this, new Intent(this, VpnCacheService.class), this.platformRestrictions);
    }

    @Override
    public Class<?> getSimpleSecureWifiClass() {
        return VpnSimpleSecureWifiActivity.class;
    }

    @Override
    public Class<?> getSimpleDataSaverClass() {
        return VpnSimpleDataSaverActivity.class;
    }

    @Override
    public Class<?> getSimpleSafeWebClass() {
        return VpnSimpleSafeWebActivity.class;
    }

    @Override
    public Class<?> getSimpleWifiBoostClass() {
        return VpnSimpleWifiBoostActivity.class;
    }

    @Override
    public void startSettingsActivity() {
        startActivity(new Intent(this, VpnSettingsActivity.class));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
        // The AOID key is matched ignoring case, and work runs only once the value differs from
        // defaultAOID. The dialog is then dismissed, the pending work runs, and the wait state
        // resets before the presenter is told.
        if (key.equalsIgnoreCase(PreferenceKey.AOID.getKey()) && this.moboSharedPrefs.getLong(PreferenceKey.AOID) != this.defaultAOID) {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            if (this.pendingRegistrationReason == PendingRegistrationReason.ACTIVATION_EMAIL) {
                LOGGER.warn("WIZ: AOID changed: {}", Long.valueOf(this.moboSharedPrefs.getLong(PreferenceKey.AOID)));
                if (this.emailHelper == null) {
                    this.emailHelper = new EmailHelper(this.moboSharedPrefs, this);
                }
                this.emailHelper.sendActivationEmail();
            } else if (this.pendingRegistrationReason == PendingRegistrationReason.SURVEY) {
                showTrialSurveyIfNeeded();
            }
            this.waitingForRegistration = false;
            this.pendingRegistrationReason = PendingRegistrationReason.NOT_WAITING;
            this.presenter.onSetupWizardChanged();
        } else if (key.equalsIgnoreCase(PreferenceKey.MMC_CLIENT_DISABLED.getKey()) && this.moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
            onMMCClientDisable();
        }
    }

    private void onMMCClientDisable() {
        // With no configured message nothing happens and the features stay visible.
        if (MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage().isEmpty()) {
            LOGGER.warn("DISABLE: No MMC client disable messsge found");
            return;
        }
        LOGGER.warn("WIZ: DISABLE: MMC_CLIENT_DISABLED message: {}", MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage());
        // Hides the features behind a non-cancelable dialog whose Ok button finishes the activity.
        hideFeaturesUI();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater.from(this);
        builder.setMessage(MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage()).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                VpnSimpleCacheFrontActivity.this.finish();
            }
        });
        builder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * ui.initialized is true while a prompt is pending. The order tried is needed permissions,
     * then prHelper's re-request list, then the data-usage dialog. If the first promptPermissions
     * call returns false, the re-request branch is tried next.
     */
    protected void handlePermissions() {
        this.ui.initialized = true;
        List<String> permissionsQueueForPrompt = filterPromptablePermissions(CacheUtilities.getNeededPermissions(this.telephonyManager, this.gpsLocation, this.featureManager, this.prHelper));
        if (!permissionsQueueForPrompt.isEmpty() && CacheUtilities.promptPermissions(this, permissionsQueueForPrompt, this.moboSharedPrefs)) {
            LOGGER.warn("Prompting for permissions {}", Arrays.toString(permissionsQueueForPrompt.toArray(new String[0])));
        } else if (!filterPromptablePermissions(this.prHelper.getPermissionsToRequest()).isEmpty()) {
            LOGGER.warn("Re-prompting for permission {}", Arrays.toString(filterPromptablePermissions(this.prHelper.getPermissionsToRequest()).toArray(new String[0])));
            CacheUtilities.promptPermissions(this, filterPromptablePermissions(this.prHelper.getPermissionsToRequest()), this.moboSharedPrefs, true);
        } else if (this.prHelper.needsDataUsagePermission()) {
            LOGGER.warn("Prompting for datausage permission");
            promptForDataUsagePermission();
        } else {
            this.ui.initialized = false;
        }
    }

    protected List<String> filterPromptablePermissions(List<String> permissions) {
        List<String> promptable = new ArrayList<>();
        for (String permission : permissions) {
            // A permission refused with "don't ask again" has been prompted before and yields no
            // rationale, so it fails both tests and is left out.
            if (CacheUtilities.hasNeverPromptedPermission(permission, this.moboSharedPrefs) || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                promptable.add(permission);
            } else {
                LOGGER.warn("Excluding {} perm, user says don't ask again", permission);
            }
        }
        return promptable;
    }

    protected void promptForDataUsagePermission() {
        if (!this.usagePermissionPrompt.isShowing()) {
            this.usagePermissionPrompt.show();
        }
    }

    protected Dialog makeUsagePermissionPromptDialog() {
        // The ${APP_NAME} placeholder in the configured text is replaced by the app's name; the
        // button opens the system usage-access settings.
        String message = MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogText().replace("${APP_NAME}", CacheUtilities.getApplicationName(this));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogTitle()).setMessage(message).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                VpnSimpleCacheFrontActivity.this.startActivity(new Intent("android.settings.USAGE_ACCESS_SETTINGS"));
            }
        });
        return builder.create();
    }

    @Override
    public void onSurveyExit(boolean complete) {
        // A completed survey restarts the activity with its current intent. A failed load only
        // clears the flags, so the next resume may try again.
        if (this.surveyFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(this.surveyFragment);
            transaction.commit();
        }
        this.surveyFragment = null;
        this.showingSurvey = false;
        if (complete) {
            LOGGER.warn("Survey: UI completed closing web fragment");
            Intent intent = getIntent();
            finish();
            startActivity(intent);
            return;
        }
        LOGGER.warn("Survey: UI failed to load");
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Reattaches the exit listener to survey fragments the fragment manager adds, including
        // ones restored after recreation.
        if (fragment instanceof SurveyFragment) {
            ((SurveyFragment) fragment).surveyExitListener = this;
        }
    }

    private void startWebSurveyActivity(TrialPhaseConfig phase) {
        if (!this.showingSurvey) {
            // The fragment is added into the main front UI view's container under
            // SURVEY_FRAGMENT_TAG, with the phase name passed as arguments.
            View view = findViewById(R.id.main_cacheFront_UI);
            Bundle bundle = new Bundle();
            bundle.putString("phase_name", phase.getName());
            this.surveyFragment = new SurveyFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            this.surveyFragment.setArguments(bundle);
            transaction.add(view.getId(), this.surveyFragment, SURVEY_FRAGMENT_TAG);
            transaction.commit();
            LOGGER.warn("survey: start fragment webview");
            this.showingSurvey = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only this key and action, while a survey fragment exists, are sent to the fragment's
        // goBack and consumed; every other event gets the default handling.
        if (event.getAction() != 0 || keyCode != 4 || this.surveyFragment == null) {
            return super.onKeyDown(keyCode, event);
        }
        this.surveyFragment.goBack();
        return true;
    }

    private void launchFeedbackDialog(ReminderConfig reminder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ReminderConfig reminderConfig = reminder;
        // Title and body come from the reminder's notification config. Yes routes to
        // onFeedbackNeeded, and No just cancels.
        builder.setTitle(reminderConfig.getNotification().getTitle()).setMessage(reminderConfig.getNotification().getBody()).setPositiveButton(getString(R.string.feedback_dialog_btn_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                VpnSimpleCacheFrontActivity.this.onFeedbackNeeded();
            }
        }).setNegativeButton(getString(R.string.feedback_dialog_btn_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setCancelable(true);
        builder.create().show();
    }

    private void onFeedbackNeeded() {
        LOGGER.warn("Feedback: onFeedbackNeeded");
        this.showSurveyFeedback = true;
        showTrialSurveyIfNeeded();
    }

}
