/*
 * Handles VPN consent and starting the VPN cache service. isVpnPrepared records the outcome in
 * HASVPN and, when consent is missing, hands off to the system consent screen. startVpnIfNeeded
 * calls it once the setup wizard is done, then starts VpnCacheService and sends a command through
 * ServiceManager. Both methods are static and share only the class logger.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;

import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.client.ClientContext;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.util.ServiceStarter;

import org.slf4j.Logger;

public class VpnPrepareHelper {
    protected static Logger log = LoggerProvider.INSTANCE.getLogger(VpnPrepareHelper.class.getSimpleName());

    /**
     * Returns true when consent is already granted. Otherwise it stores HASVPN false and returns
     * false; unless preparing fails, it also opens the system consent screen with request code 0
     * and the caller's onActivityResult then gets the answer.
     */
    public static boolean isVpnPrepared(Activity activity, ServiceManagerState serviceManagerState, SettingsStore moboSharedPrefs) {
        Intent prepareIntent = null;
        try {
            prepareIntent = BaseVpnCacheService.prepareVpn(activity, serviceManagerState.getVpnState());
        } catch (VpnPrepareException e) {
            log.error("checkVpn() error " + e);
            moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, false);
            return false;
        }
        if (prepareIntent == null) {
            log.warn("checkVpn() HASVPN true");
            moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, true);
            return true;
        }
        log.warn("checkVpn() Setting HASVPN to false");
        moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, false);
        // The answer arrives later: VpnSimpleCacheFrontActivity.onActivityResult treats RESULT_OK
        // as consent, sets HASVPN true and starts the VPN.
        activity.startActivityForResult(prepareIntent, 0);
        return false;
    }

    public static void startVpnIfNeeded(SimpleBaseActivity activity, ServiceManagerState serviceManagerState, SettingsStore moboSharedPrefs, PlatformRestrictions platformRestrictions, ClientContext clientContext) {
        // Acts only when the config shows at most one feature; with two or more, this method does
        // nothing.
        if (MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() <= 1) {
            // An unfinished wizard takes priority: the wizard opens, this activity finishes, and
            // the VPN is not started on this call.
            if (!WizardHelper.isWizardComplete(activity, serviceManagerState)) {
                activity.startActivity(new Intent(activity, clientContext.getSetupWizardClass()));
                activity.finish();
            } else if (isVpnPrepared(activity, serviceManagerState, moboSharedPrefs)) {
                log.warn("checkVpnAndStartIfNeeded() Starting VPN");
                // The service is started before the command code is sent, the same order
                // VpnSimpleCacheFrontActivity follows in onResume and startVpn.
                ServiceStarter.start(activity, new Intent(activity, VpnCacheService.class), platformRestrictions);
                ServiceManager.sendCommandWithCode(activity, 111);
            }
        }
    }
}
