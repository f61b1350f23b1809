package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.res.AppResources;

final class SecureWifiSettings$32 implements Runnable {
	final SecureWifiSettings settings;

	SecureWifiSettings$32(final SecureWifiSettings secureWifiSettings) {
		settings = secureWifiSettings;
	}

	@Override
	public final void run() {
		// The final flag is the inverse of the stayOnScreen preference.
		settings.showMessageDialog("Secure Wi-Fi", settings.getResources().getString(AppResources.CommonStrings.unable_to_retrieve), settings.getResources().getString(AppResources.CommonStrings.ok), !settings.preferences.stayOnScreen());
	}
}
