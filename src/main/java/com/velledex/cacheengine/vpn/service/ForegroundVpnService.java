/*
 * Handles a start command for the VPN cache service by reading, from the intent, whether it was
 * started in the foreground, and then stopping it. The start and connectivity behaviour come from
 * ManagedVpnService.
 */
package com.velledex.cacheengine.vpn.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.IntentParser;

import org.slf4j.Logger;

public class ForegroundVpnService extends ManagedVpnService {
	private static final Logger logger = LoggerProvider.INSTANCE.getLogger(ForegroundVpnService.class.getSimpleName());
	protected final IntentParser intentParser;
	protected final Context context;

	public ForegroundVpnService(IntentParser intentParser, BaseVpnCacheService cacheService, Context context, ServiceManagerState stateManager) {
		super(cacheService, stateManager);
		this.intentParser = intentParser;
		this.context = context;
	}

	/**
	 * Replaces the parent handler without calling super, so no INITIALIZATION event is reported
	 * from here.
	 */
	@Override
	public final int startCommand(Intent intent, int flags, int startId) {
		logger.warn("onStartCommand");
		// The foreground flag is set on the service held by serviceReference before
		// stopServiceOnly runs, so the flag is already in place when the stop happens.
		serviceReference.get().setForegrounded(this.intentParser.isForeground(intent));
		stopServiceOnly();
		return Service.START_STICKY;
	}
}
