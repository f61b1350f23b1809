package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.ConnectionState;
import com.velledex.settings.VpnState;
import com.velledex.settings.VpnStateListener;

/**
 * Registered on the EventBus: hands each redirect state that the pause controller publishes
 * (STARTED or not) to the listener as the VPN's state.
 */
public class NetworkTrafficRedirectingStateChangeListener {

	private final VpnStateListener listener;

	public NetworkTrafficRedirectingStateChangeListener(VpnStateListener listener) {
		this.listener = listener;
	}

	@Subscribe
	public void onRedirectStateChanged(ConnectionState state) {
		listener.onStateChanged(state == ConnectionState.STARTED ? VpnState.STARTED : VpnState.STOPPED);
	}
}
