package com.velledex.cache.managementconsole;

import com.velledex.cache.TelephonyManager2;
import com.velledex.settings.SettingsStore;

/** The agent's registration with the management console: the phone number the agent reports. */
public class MmcRegistration {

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
