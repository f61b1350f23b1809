package com.velledex.cacheengine.vpn;

import com.velledex.common.config.MoboConfig;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;

/**
 * The VPN service the app starts and Android binds (declared in the manifest with
 * BIND_VPN_SERVICE). It initializes itself on start, takes config updates in the base service's
 * callback, keeps its consent in HASVPN and shows state changes in its foreground notification.
 */
public class VpnCacheService extends BaseVpnCacheService {

	@Override
	protected boolean isStartActivity() {
		return false;
	}

	@Override
	protected Callback<MoboConfig> getSimpleCallbackAPI() {
		return this;
	}

	@Override
	protected void handleState() {
		foregrounder.updateNotification(getApplicationContext());
	}

	@Override
	protected void doDcpAccessibleNotification(boolean accessible) {
		foregrounder.updateNotification(getApplicationContext());
	}

	@Override
	protected void doOnWifiPrivacychanged(boolean enabled) {
		foregrounder.updateNotification(getApplicationContext());
	}

	@Override
	public PreferenceKey getPrefHasVpn() {
		return PreferenceKey.HASVPN;
	}
}
