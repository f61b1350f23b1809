package com.velledex.cacheengine.manager;

import com.velledex.settings.HandlerFilter;
import com.velledex.settings.Scheduler;

import org.slf4j.Logger;

/**
 * Brings the tunnel up and down on request. An establish request goes straight to its handler.
 * A teardown that is not forced waits while the busy check holds (a bonded network still carrying
 * traffic) and is tried again every second; a forced one runs at once.
 */
public class TunnelController {

	public interface EstablishHandler {
		void onEstablish();
	}

	public interface TeardownHandler {
		void onTeardown(Event event);

		class Event {
			private final boolean forced;

			public Event(boolean forced) {
				this.forced = forced;
			}

			public final boolean isForced() {
				return forced;
			}
		}
	}

	private static final long TEARDOWN_RETRY_MS = 1000L;

	private final Logger logger;
	private final EstablishHandler establishHandler;
	private final TeardownHandler teardownHandler;
	private final HandlerFilter<Void, Boolean> busyCheck;

	public TunnelController(Logger logger, EstablishHandler establishHandler, TeardownHandler teardownHandler, HandlerFilter<Void, Boolean> busyCheck) {
		this.logger = logger;
		this.establishHandler = establishHandler;
		this.teardownHandler = teardownHandler;
		this.busyCheck = busyCheck;
	}

	public void requestEstablish() {
		establishHandler.onEstablish();
	}

	public void requestTeardown(final TeardownHandler.Event event) {
		if (!event.isForced() && Boolean.TRUE.equals(busyCheck.func(null))) {
			logger.warn("Teardown deferred, network busy");
			Scheduler.INSTANCE.scheduleAfter(new Runnable() {
				@Override
				public void run() {
					requestTeardown(event);
				}
			}, TEARDOWN_RETRY_MS);
			return;
		}
		teardownHandler.onTeardown(event);
	}
}
