package com.velledex.cacheengine.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Registered by the VPN service for the man-in-the-middle broadcast of MitmDetectedAction: shows
 * the MITM warning, unless the network is held by a captive portal (whose sign-in page is what
 * intercepts the traffic).
 */
public class VpnMITMBroadcastReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(VpnMITMBroadcastReceiver.class.getSimpleName());

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getBooleanExtra(BillingManagerFactory.EXTRA_STATE, false)) {
            logger.warn("MITM reported on a captive portal, no warning");
            return;
        }
        // No extras: the warning reads the SSID of the current network.
        context.startActivity(new Intent(context, MITMWarningActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
