package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.net.VpnService;

import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.settings.VpnState;

/**
 * What the setup wizard and the screens that open it ask about the VPN.
 */
public final class WizardHelper {

    private WizardHelper() {
    }

    /**
     * True while the VPN runs, or once the user has given the app VPN consent (the system then
     * has no consent screen to show).
     */
    public static boolean isVpnEnabled(Context context, ServiceManagerState serviceManagerState) {
        return serviceManagerState.getVpnState() == VpnState.STARTED || VpnService.prepare(context) == null;
    }

    /**
     * Nothing that the wizard must get from the user is left: the VPN is enabled. The wizard's own
     * screen checks its configured steps when it opens.
     */
    public static boolean isWizardComplete(Context context, ServiceManagerState serviceManagerState) {
        return isVpnEnabled(context, serviceManagerState);
    }
}
