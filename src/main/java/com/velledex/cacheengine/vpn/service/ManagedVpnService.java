/*
 * Wraps a BaseVpnCacheService so that each start command posts an INITIALIZATION system event to
 * ServiceManagerState and then falls through to the parent handler. start and isConnectivityLost
 * are final, so subclasses keep the stop-only behaviour.
 */
package com.velledex.cacheengine.vpn.service;

import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.settings.SystemEvents;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Base for services that stop instead of starting: start only stops, and connectivity is never
 * reported lost.
 */
public class ManagedVpnService extends BaseVpnCacheService.WeakServiceType {
	private static final Logger logger = LoggerProvider.INSTANCE.getLogger(ManagedVpnService.class.getSimpleName());
	private final ServiceManagerState stateManager;

	public ManagedVpnService(BaseVpnCacheService service, ServiceManagerState stateManager) {
		super(service);
		this.stateManager = stateManager;
	}

	@Override
	public int startCommand(Intent intent, int flags, int startId) {
		logger.warn("onStartCommand");
		// The event is posted asynchronously and before the parent handler runs, so its outcome is
		// not awaited here.
		this.stateManager.onSystemEventAsync(SystemEvents.SystemEventType.INITIALIZATION);
		return super.startCommand(intent, flags, startId);
	}

	@Override
	public final void start() {
		logger.warn("start");
		stopServiceOnly();
	}

	@Override
	public final boolean isConnectivityLost() {
		return false;
	}
}
