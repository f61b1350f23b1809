/*
 * Dialog button handler that unticks the option checkbox and turns the option off in
 * secureWifiState. It refreshes the views last, so they show the state already changed.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;

final class SecureWifiSettings$31 implements DialogInterface.OnClickListener {
	final SecureWifiSettings settings;

	SecureWifiSettings$31(final SecureWifiSettings secureWifiSettings) {
		settings = secureWifiSettings;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
		settings.optionCheckBox.setChecked(false);
		settings.secureWifiState.setOptionEnabled(false);
		settings.refreshViews();
	}
}
