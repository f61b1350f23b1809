package com.velledex.proxyserver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A TLS pipe to the remote compression proxy. That proxy is not part of this build, so no pipe is
 * opened and the count of open pipes, which the service logs on restart, stays 0.
 */
public final class SecurePipe {

	public static final AtomicInteger OPEN_COUNT = new AtomicInteger();

	private SecurePipe() {
	}
}
