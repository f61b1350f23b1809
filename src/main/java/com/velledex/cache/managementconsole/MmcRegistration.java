package com.velledex.cache.managementconsole;

import com.velledex.cache.PrHelper;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.data.store.ObjectStoreException;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.managementconsole.ConnectivityMonitor;
import com.velledex.managementconsole.IoIntervals;
import com.velledex.managementconsole.ManagementConsoleManager;
import com.velledex.managementconsole.PayloadSerializer;
import com.velledex.managementconsole.Scheduler;
import com.velledex.managementconsole.TaskState;
import com.velledex.settings.ScheduledTask;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * The agent's registration with the management console, and the loop that keeps it: run() makes
 * the console session's passes (register, fetch tasks, post), each followed by the sleep the pass
 * asks for, or the client's usual wait when it asks for none. Also the phone number the agent
 * reports.
 */
public class MmcRegistration implements ScheduledTask, Runnable {
	private static final Logger log = LoggerProvider.INSTANCE.getLogger(MmcRegistration.class.getSimpleName());

	private final ConnectivityMonitor connectivity;
	private final ManagementConsoleManager session;
	private final PreferencesManager preferences;
	private final AgentPreferences profile;
	private final Scheduler scheduler;
	private final IoIntervals intervals;
	/** Notified by the session once the agent is first registered. */
	private final Object registrationMonitor = new Object();
	private final Object lock = new Object();
	private TaskState state = new TaskState();
	private long nextPass = Long.MAX_VALUE;
	private boolean passRequested;

	public MmcRegistration(ConnectivityMonitor connectivity, ManagementConsoleManager session,
			ObjectStoreManager objectStore, PreferencesManager preferencesStore, PreferencesManager preferences,
			SettingsStore settings, AgentPreferences profile, String overridePhoneNumber, Scheduler scheduler,
			IoIntervals intervals, TelephonyManager2 telephonyManager, PayloadSerializer payloadSerializer,
			PrHelper problemReportHelper) {
		this.connectivity = connectivity;
		this.session = session;
		this.preferences = preferences;
		this.profile = profile;
		this.scheduler = scheduler;
		this.intervals = intervals;
	}

	/** Stores the console profile as the agent's preferences, which the passes and agent tasks read. */
	public void prepare() {
		try {
			preferences.savePreferences(profile);
		} catch (ObjectStoreException e) {
			log.error("Cannot store the console profile", e);
		}
	}

	/** Has the next pass run now, waking the loop if it sleeps. */
	public void schedule() {
		synchronized (lock) {
			passRequested = true;
			nextPass = scheduler.clock.now();
			lock.notifyAll();
		}
	}

	@Override
	public void run() {
		try {
			while (true) {
				synchronized (lock) {
					long wait = nextPass - scheduler.clock.now();
					if (wait > 0) {
						lock.wait(wait);
						continue;
					}
					passRequested = false;
				}
				log.debug("Console pass, connected={} type={}", connectivity.connected, connectivity.connectionType);
				try {
					state = session.runTasks(state, registrationMonitor);
				} catch (RuntimeException e) {
					log.error("Console pass failed", e);
					state.retry = false;
					state.sleepMillis = 0;
				}
				long sleep = state.sleepMillis > 0 ? state.sleepMillis : intervals.getSleepMillis();
				synchronized (lock) {
					state.sleepStart = scheduler.clock.now();
					if (!passRequested) {
						nextPass = state.sleepStart + sleep;
					}
				}
			}
		} catch (InterruptedException e) {
			log.warn("Console loop stopped");
		}
	}

	@Override
	public String getName() {
		return "MmcRegistration";
	}

	/** The number the console knows the agent's phone by, "" when there is none. */
	public static final class PhoneNumber {
		public final String number;

		PhoneNumber(String number) {
			this.number = number;
		}
	}

	/**
	 * The SIM's phone number, else the subscriber id, else "": a value that could not be read
	 * (TelephonyManager2.MISSING) is never reported.
	 */
	public static PhoneNumber resolvePhoneNumber(String subscriberInfo, String phoneNumber, SettingsStore settings) {
		if (isPresent(phoneNumber)) {
			return new PhoneNumber(phoneNumber);
		}
		return new PhoneNumber(isPresent(subscriberInfo) ? subscriberInfo : "");
	}

	private static boolean isPresent(String value) {
		return value != null && !value.isEmpty() && !TelephonyManager2.MISSING.equals(value);
	}
}
