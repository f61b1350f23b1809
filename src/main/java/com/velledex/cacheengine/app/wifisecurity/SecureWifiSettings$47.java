/*
 * Keep-security button handler that only dismisses the dialog.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.License;

final class SecureWifiSettings$47 implements View.OnClickListener {
	final SecureWifiSettings settings;

	final License license;

	final AlertDialog dialog;

	SecureWifiSettings$47(final SecureWifiSettings secureWifiSettings, final License license, final AlertDialog alertDialog) {
		settings = secureWifiSettings;
		this.license = license;
		dialog = alertDialog;
	}

	@Override
	public final void onClick(final View view) {
		new StringBuilder("3.25 - SWF Screen, Keep security ").append(license.getProductId()).append("-").append(settings.entrySource);
		// Unlike SecureWifiSettings$46, no LicenseTask is started and settings.unsubscribing is
		// not touched, so the license is left as it was.
		dialog.dismiss();
	}
}
