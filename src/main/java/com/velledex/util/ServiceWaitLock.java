package com.velledex.util;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Lets a caller wait until the VPN service has been created: the service sets started and
 * notifies lock.
 */
@Singleton
public class ServiceWaitLock {

	public final Object lock = new Object();
	public boolean started;

	@Inject
	public ServiceWaitLock() {
	}
}
