package com.velledex.network.status;

import com.velledex.cache.CaptivePortalState;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;

/**
 * Whether Wi-Fi privacy is on: the network's DCP config forwards over SSL (the config already
 * holds the SSID's auto-secure choice) and the user has not switched it off for this SSID.
 */
public final class WifiPrivacyChecker {

    private WifiPrivacyChecker() {
    }

    public static boolean check(DataCompressionProxyForwardingConfig dcpConfig, CaptivePortalState ssids,
            boolean state, String ssid, boolean swfTemporarilyDisabledForSsid) {
        return !swfTemporarilyDisabledForSsid && dcpConfig.isEnableForwarding() && dcpConfig.isUseSSL();
    }

    public static boolean shouldEnable(DataCompressionProxyForwardingConfig dcpConfig, CaptivePortalState ssids,
            boolean state, boolean isSecure, boolean swfTemporarilyDisabledForSsid) {
        return !swfTemporarilyDisabledForSsid && dcpConfig.isEnableForwarding() && dcpConfig.isUseSSL();
    }
}
