package com.velledex.cacheengine.manager;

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
 * component for the service manager and the pause controller.
 */
@Singleton
public class VpnPausingStateManager extends PausingStateManager {

    @Inject
    public VpnPausingStateManager(SettingsStore config, DataCompressionProxyManager proxyManager,
            NetworkInfoProvider networkInterface, NetworkState networkState,
            CaptivePortalState privacyChecker, FeatureManager safeWebMonitor) {
        super(config, proxyManager, networkInterface, networkState, privacyChecker, safeWebMonitor);
    }
}
