package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.SettingsStore;
import com.velledex.util.NetworkState;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The VPN client's pausing decision: PausingStateManager's rules as they stand, built by the
 * component for the service manager and the pause controller. Disabling the proxy goes through
 * the component's proxy controller.
 */
@Singleton
public class VpnPausingStateManager extends PausingStateManager {

    private final Context context;
    private final ProxyController proxyController;

    @Inject
    public VpnPausingStateManager(Context context, ProxyController proxyController,
            SettingsStore config, DataCompressionProxyManager proxyManager,
            NetworkInfoProvider networkInterface, NetworkState networkState,
            CaptivePortalState privacyChecker, FeatureManager safeWebMonitor) {
        super(config, proxyManager, networkInterface, networkState, privacyChecker, safeWebMonitor);
        this.context = context;
        this.proxyController = proxyController;
    }

    @Override
    public void disableProxy() {
        proxyController.disableProxy(context, disabled -> logger.warn("disableProxy: disabled={}", disabled));
    }
}
