/*
 * Runnable that shows a "Secure Wi-Fi" message saying data could not be retrieved. It passes the
 * negation of preferences.stayOnScreen() as the final showMessageDialog argument.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.resources.R;

final class SecureWifiSettings$32 implements Runnable {
	final SecureWifiSettings settings;

	SecureWifiSettings$32(final SecureWifiSettings secureWifiSettings) {
		settings = secureWifiSettings;
	}

	@Override
	public final void run() {
		settings.showMessageDialog("Secure Wi-Fi", settings.getResources().getString(R.string.unable_to_retrieve), settings.getResources().getString(R.string.ok), !settings.preferences.stayOnScreen());
	}
}
