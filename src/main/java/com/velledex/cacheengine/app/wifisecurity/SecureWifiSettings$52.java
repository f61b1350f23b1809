/*
 * Cancel listener holding the screen and a license. Android calls onCancel when the dialog is
 * cancelled, such as by the back key, rather than through one of its buttons. It changes no
 * settings state.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;

import com.velledex.License;

final class SecureWifiSettings$52 implements DialogInterface.OnCancelListener {
	final SecureWifiSettings settings;

	final License license;

	SecureWifiSettings$52(final SecureWifiSettings secureWifiSettings, final License license) {
		settings = secureWifiSettings;
		this.license = license;
	}

	@Override
	public final void onCancel(final DialogInterface dialogInterface) {
		new StringBuilder("9 - SMF, user cancelled purchase of ").append(license.getProductId()).append("-").append(settings.entrySource);
	}
}
