package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.velledex.cache.EventBus;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.util.NetworkUtils;

/**
 * The setup wizard of the VPN build: the VPN step asks for VPN consent, the Wi-Fi step turns
 * Wi-Fi on and the cellular step opts the user in to the Data Saver.
 */
public class SetupWizard extends com.velledex.common.SetupWizard {
    private final Context context;
    private final ServiceManagerState serviceManagerState;
    private final FeatureManager featureManager;
    /** Kept current by the wizard screen's Wi-Fi state receiver. */
    public boolean wifiEnabled;

    public SetupWizard(SetupWizardConfig config, Context context, SettingsStore settings, EventBus eventBus,
            ServiceManagerState serviceManagerState, FeatureManager featureManager) {
        super(config, settings);
        this.context = context;
        this.serviceManagerState = serviceManagerState;
        this.featureManager = featureManager;
    }

    /** Reads the Wi-Fi state the first step is judged by; the screen's receiver follows it up. */
    public void start() {
        wifiEnabled = NetworkUtils.isWifiEnabled(context);
        logger.warn("SetupWizard start: wifiEnabled={}", wifiEnabled);
    }

    /** Nothing is held between start and stop; the screen unregisters its own receiver. */
    public void stop() {
        logger.warn("SetupWizard stop");
    }

    /** A step the user has not yet done, other than the VPN step, which the VPN state decides. */
    public boolean hasPendingSteps() {
        return !isCompleted();
    }

    /** The user turned down the Wi-Fi step: it counts as done and the wizard moves past it. */
    public void skipWifiStep() {
        if (currentStep < steps.size()) {
            settings.addToStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED, config.getKey(currentStep));
        }
        advance();
    }

    @Override
    protected boolean isCellularReady() {
        return settings.getBoolean(PreferenceKey.OPTIMIZE_OPTED_IN);
    }

    @Override
    protected boolean isVpnReady() {
        return WizardHelper.isVpnEnabled(context, serviceManagerState);
    }

    @Override
    protected boolean isWifiReady() {
        return wifiEnabled;
    }

    @Override
    protected void optimizeCellular(Callback<Boolean> callback) {
        settings.putBoolean(PreferenceKey.OPTIMIZE_OPTED_IN, true);
        featureManager.setOptimizationEnabled(true);
        callback.callback(Boolean.TRUE);
    }

    /**
     * Without consent yet, the system consent screen opens and the step stays until the screen
     * sees the VPN enabled on its return.
     */
    @Override
    protected void promptVpn(Callback<Boolean> callback) {
        Intent consent = VpnService.prepare(context);
        if (consent != null) {
            consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(consent);
        }
        callback.callback(Boolean.valueOf(consent == null));
    }

    /** The screen may pass no callback when it only wants Wi-Fi switched on. */
    @Override
    protected void promptWifi(Callback<Boolean> callback) {
        boolean enabled = NetworkUtils.enableWifi(context, false);
        if (enabled) {
            wifiEnabled = true;
        }
        if (callback != null) {
            callback.callback(Boolean.valueOf(enabled));
        }
    }
}
