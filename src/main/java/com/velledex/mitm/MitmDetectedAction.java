package com.velledex.mitm;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.cache.CaptivePortalState;
import com.velledex.common.billing.api.BillingManagerFactory;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.proxy.mitm.MitmBaseAction;

/**
 * Responds to a detected MITM by dropping the current Wi-Fi network and broadcasting the detection
 * with the captive-portal state.
 */
public final class MitmDetectedAction extends MitmBaseAction {
    private final Context context;
    private final CaptivePortalState deviceInfo;

    public MitmDetectedAction(final Context context, final CaptivePortalState deviceInfo) {
        this.context = context;
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void disconnectFromNetwork() {
        logger.warn("MITM disconnectFromNetWork");
        final WifiManager wifiManager =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // disableNetwork is tried first, and disconnect runs only when it returns false. Any
        // exception is logged, not thrown, so the caller continues.
        try {
            boolean registered = wifiManager.disableNetwork(wifiInfo.getNetworkId());
            if (!registered) {
                logger.warn("can't diableNetwork");

                // fall back to a plain disconnect
                if (!wifiManager.disconnect()) {
                    logger.warn("can't disconnect");
                }
            }
        } catch (final Exception e) {
            logger.warn("remove network exception: ", e);
        }
    }

    @Override
    public void notifyMitmDetected() {
        // The base handling runs before this broadcast.
        super.notifyMitmDetected();
        logger.warn("MITM notifyingMITMDetected");
        Intent i = new Intent("com.mobolize.mitm.MITM_Detected");
        // Receivers read the captive-portal state under BillingManagerFactory.EXTRA_STATE.
        i.putExtra(BillingManagerFactory.EXTRA_STATE, this.deviceInfo.getState());
        BroadcastHelper.send(context, i);
    }
}
