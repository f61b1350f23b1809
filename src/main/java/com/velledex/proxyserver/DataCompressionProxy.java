package com.velledex.proxyserver;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.Callback;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;

/**
 * App-side handle of the remote compression proxy (the proxy itself is not part of this app).
 * start() records whether the proxy is accessible and tells the notification state, which reads
 * the forwarding config of the current network and reports through the callback.
 */
public class DataCompressionProxy {

    private final DataCompressionProxyTestResults testResults;
    private final DataCompressionProxyNotificationState notificationState;
    private final boolean accessible;
    private final Callback<String> callback;

    public DataCompressionProxy(NetworkInfoProvider networkInfoProvider, SettingsStore settings,
            DataCompressionProxyTestResults testResults,
            DataCompressionProxyNotificationState notificationState,
            DataCompressionProxyManager manager, NetworkInfo2 networkInfo,
            boolean accessible, Callback<String> callback) {
        this.testResults = testResults;
        this.notificationState = notificationState;
        this.accessible = accessible;
        this.callback = callback;
    }

    public void start() {
        testResults.setAccessible(accessible);
        notificationState.onDcpAccessibilityChange(accessible, callback);
    }
}
