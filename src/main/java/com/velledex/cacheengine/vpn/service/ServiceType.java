package com.velledex.cacheengine.vpn.service;

import android.content.Intent;

/**
 * How the VPN service behaves for the current licence state. The service hands each of its
 * lifecycle calls to the type it picked; the licensed type runs the engine, the others stop it.
 */
public interface ServiceType {

	void create();

	/** Returns the Service start mode, as onStartCommand does. */
	int startCommand(Intent intent, int flags, int startId);

	void start();

	void pause(boolean resume, String reason, boolean forceAll);

	void revoke();

	void destroy();
}
