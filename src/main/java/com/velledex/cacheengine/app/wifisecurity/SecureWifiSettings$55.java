/*
 * Button handler on a purchase dialog that only dismisses it. It starts no LicenseTask and changes
 * no preference, covering the button path that SecureWifiSettings$52 covers for cancellation.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.License;

final class SecureWifiSettings$55 implements View.OnClickListener {
	final SecureWifiSettings settings;

	final License license;

	final AlertDialog dialog;

	SecureWifiSettings$55(final SecureWifiSettings secureWifiSettings, final License license, final AlertDialog alertDialog) {
		settings = secureWifiSettings;
		this.license = license;
		dialog = alertDialog;
	}

	@Override
	public final void onClick(final View view) {
		new StringBuilder("9 - SMF, user cancelled purchase of ").append(license.getProductId()).append("-").append(settings.entrySource);
		dialog.dismiss();
	}
}
