/*
 * Click handler that finishes the screen unless the stayOnScreen preference is true, in which case
 * the click does nothing.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.view.View;

final class SecureWifiSettings$43 implements View.OnClickListener {
	final SecureWifiSettings settings;

	SecureWifiSettings$43(final SecureWifiSettings secureWifiSettings) {
		settings = secureWifiSettings;
	}

	@Override
	public final void onClick(final View view) {
		if (!settings.preferences.stayOnScreen()) {
			settings.finish();
		}
	}
}
