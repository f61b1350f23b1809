/*
 * Dialog button handler that closes the screen unless stayOnScreen is set. Which button was
 * pressed is ignored.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;

final class SecureWifiSettings$58 implements DialogInterface.OnClickListener {
	final SecureWifiSettings settings;

	SecureWifiSettings$58(final SecureWifiSettings secureWifiSettings) {
		settings = secureWifiSettings;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
		if (!settings.preferences.stayOnScreen()) {
			settings.finish();
		}
	}
}
