package com.velledex.cache.portal;

import com.velledex.cache.CaptivePortalState;

/**
 * Told of each connectivity change with whether the network is held by a captive portal.
 */
public interface CaptivePortalCallback {

    void onConnectivityChanged(boolean isCaptive, CaptivePortalState captivePortal);

    void clearNotification();
}
