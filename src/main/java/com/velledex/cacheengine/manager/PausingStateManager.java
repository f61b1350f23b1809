/*
 * Decides whether the service should pause or keep running by combining the network state code,
 * the configured proxy server region, Wi-Fi privacy status, the proxy forwarding config and
 * several feature flags into one boolean. setPausingState returns true to request a pause and
 * false to resume. isWifiPrivacyOn feeds both of its top-level branches and rebuilds the proxy
 * config on each call. The only state is the six collaborators injected through the constructor,
 * and subclasses supply the rest of AutoSecureController.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.network.status.WifiPrivacyChecker;
import com.velledex.cache.CaptivePortalState;
import com.velledex.util.NetworkState;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ServerRegion;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

public abstract class PausingStateManager implements AutoSecureController {

    protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(PausingStateManager.class.getSimpleName());
    protected final SettingsStore config;
    protected final DataCompressionProxyManager proxyManager;
    protected final NetworkInfoProvider networkInfo;
    protected final NetworkState networkState;
    protected final CaptivePortalState privacyChecker;
    protected final FeatureManager safeWebMonitor;

    public PausingStateManager(final SettingsStore config, final DataCompressionProxyManager proxyManager,
            final NetworkInfoProvider networkInterface, final NetworkState networkState,
            final CaptivePortalState privacyChecker, final FeatureManager safeWebMonitor) {
        this.config = config;
        this.proxyManager = proxyManager;
        this.networkInfo = networkInterface;
        this.networkState = networkState;
        this.privacyChecker = privacyChecker;
        this.safeWebMonitor = safeWebMonitor;
    }

    @Override
    public final boolean setPausingState(final boolean showWarnings) {
        // Starts as a pause request so that any path not matching a resume condition, including
        // the final "Service disabled" branch, returns true.
        boolean pausingServiceRequest = true;

        // The first branch needs state code 0, region AUTO and Wi-Fi privacy on; a non-numeric
        // state code makes Integer.parseInt throw NumberFormatException to the caller. Once this
        // branch is taken the else-if below is never tested, so a SafeWeb or collection-mode
        // resume cannot apply here.
        if (Integer.parseInt(this.networkState.getStateCode()) == 0 &&
                ServerRegion.fromString(this.config.getString(PreferenceKey.DCP_SERVER_REGION)) == ServerRegion.AUTO &&
                isWifiPrivacyOn()) {
            // Fetched again even though isWifiPrivacyOn just built its own copy, so each call to
            // this method asks the proxy manager more than once.
            final DataCompressionProxyForwardingConfig dcpConfig =
                    this.proxyManager.getDcpConfig(this.networkInfo.getCurrentNetwork(), this.config, this.networkState);
            if (dcpConfig.isEnableForwarding()) {
                // Forwarding enabled is enough to resume regardless of connection type.
                pausingServiceRequest = false;

                if (showWarnings) {
                    logger.warn("setPausingState: RESUME, isEnableForwarding={} isUseSSL={}, isCellularForwardingEnabled={}",
                            dcpConfig.isEnableForwarding(), dcpConfig.isUseSSL(),
                            this.networkState.isCellularForwarding());
                }
            } else  if ( // resume service if the restriction config allows the current connection type, or when roaming
                    (MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isWifi() && this.networkInfo.getCurrentNetwork().connectionType.equals(ConnectionType.WIFI))
                            || (MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isCellular() && this.networkInfo.getCurrentNetwork().connectionType.equals(ConnectionType.CELLULAR))
                            || (this.networkInfo.getCurrentNetwork().connectionType.equals(ConnectionType.ROAMING))
                    ){
                // For example, with the restriction config allowing cellular but not Wi-Fi, a WIFI
                // connection does not match and falls to the pause branch, while ROAMING resumes
                // whatever the config says.
                pausingServiceRequest = false;
                if (showWarnings) {
                    logger.warn("setPausingState: resuming for RestrictNetworkingConfig conntype={}", this.networkInfo.getCurrentNetwork().connectionType);
                }
            }else {
                // Forwarding is off and the connection type is not allowed, so the default pause
                // request stands.
                if (showWarnings) {
                    logger.warn("setPausingState: PAUSE, connectionType={} dcpConfig={} cellularForwarding={}", this.networkInfo.getCurrentNetwork().toString(), dcpConfig.toString(), this.networkState.isCellularForwarding());
                }
            }
        } else if ((MoboConfigInstance.get().getGlobal().isCollectionMode() ||
        this.safeWebMonitor.isSafeWebEnabled() ||
                (this.networkInfo.getCurrentNetwork().connectionType == ConnectionType.WIFI &&
                        (this.config.getBoolean(PreferenceKey.WIFI_LOADBAL_ENABLED) || this.config.getBoolean(PreferenceKey.DOUBLE_TAP))) ||

                this.networkState.isRestricted(this.networkInfo.getCurrentNetwork())

                        // region is not auto and place shifting is enabled
                        || this.isWifiPrivacyOn() || (ServerRegion.fromString(this.config.getString(PreferenceKey.DCP_SERVER_REGION)) != ServerRegion.AUTO &&
                this.config.getBoolean(PreferenceKey.PLACE_SHIFTING)))) {
                // Reached only when the first branch's precondition fails; resume if collection
                // mode, SafeWeb, Wi-Fi with load balancing or double tap, a restricted network,
                // Wi-Fi privacy, or a non-AUTO region with place shifting holds.
                pausingServiceRequest = false;

            if (showWarnings) {
                // The message is concatenated only when showWarnings is set, and it calls
                // isWifiPrivacyOn once more, which re-reads the proxy config.
                logger.warn("setPausingState: RESUME, SAFE_WEB_ENABLED="
                        + this.safeWebMonitor.isSafeWebEnabled() + " wifiPrivacy="
                        + this.isWifiPrivacyOn() + " region="
                        + ServerRegion.fromString(this.config.getString(PreferenceKey.DCP_SERVER_REGION))
                        + " collectionMode="
                        + MoboConfigInstance.get().getGlobal().isCollectionMode());
            }
        } else {
            // No resume condition matched, so the pause request from the initial value is
            // returned.
            if (showWarnings) {
                logger.warn("Service disabled");
            }
        }

        return pausingServiceRequest;
    }

    /**
     * Computes Wi-Fi privacy from the current proxy config, the captive portal state, the current
     * SSID and the per-SSID temporary-disable preference, all passed to WifiPrivacyChecker.check.
     */
    private boolean isWifiPrivacyOn() {
        final DataCompressionProxyForwardingConfig dcpConfig =
                this.proxyManager.getDcpConfig(this.networkInfo.getCurrentNetwork(), this.config, this.networkState);
        final boolean swfTemporarilyDisabledForThisSsid = this.config.getBoolean(PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID);
        final boolean isWifiPrivacyOn =
                WifiPrivacyChecker.check(dcpConfig, this.privacyChecker, this.privacyChecker.getState(), this.networkInfo.getCurrentNetwork().getSsid(), swfTemporarilyDisabledForThisSsid);
        // The guard keeps the extra isAutoSecure lookup and argument building from running when
        // debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("isUseSSL? {}, enableForwarding? {}, isAutoSecure? {}, swfTemporarilyDisabled? {}, isWifiPrivacyOn: {}",
                    dcpConfig.isUseSSL(), dcpConfig.isEnableForwarding(),
                    this.privacyChecker.isAutoSecure(this.privacyChecker.getState(), this.networkInfo.getCurrentNetwork().getSsid()),
                    swfTemporarilyDisabledForThisSsid, isWifiPrivacyOn);
        }

        return isWifiPrivacyOn;
    }

}
