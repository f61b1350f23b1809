package com.velledex.cacheengine.vpn;

import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Process-wide set-up that the VPN service runs on each create. The first call marks the process
 * initialized; later calls find it done.
 */
final class ServiceInitializer {

	private static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(ServiceInitializer.class.getSimpleName());
	private static boolean initialized;

	private ServiceInitializer() {
	}

	static synchronized void initialize() {
		if (!initialized) {
			initialized = true;
			LOGGER.warn("VPN service process initialized");
		}
	}
}
