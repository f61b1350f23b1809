package com.velledex.proxyserver;

import com.velledex.settings.Callback;

/**
 * Told when the remote compression proxy becomes reachable or unreachable (WifiPrivacyManager
 * implements it).
 */
public interface DataCompressionProxyNotificationState {

    void onDcpAccessibilityChange(boolean accessible, Callback<String> callback);
}
