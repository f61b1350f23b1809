/*
 * Unsubscribe button handler. On the first click it logs the license, sets settings.unsubscribing,
 * runs a LicenseTask for that license with argument 2, and dismisses the dialog.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.view.View;

import com.velledex.License;

final class SecureWifiSettings$46 implements View.OnClickListener {
	final SecureWifiSettings settings;

	final License license;

	final AlertDialog dialog;

	SecureWifiSettings$46(final SecureWifiSettings secureWifiSettings, final License license, final AlertDialog alertDialog) {
		settings = secureWifiSettings;
		this.license = license;
		dialog = alertDialog;
	}

	@Override
	public final void onClick(final View view) {
		// The flag is set before the task starts, so any later click on this screen is ignored
		// while unsubscribing stays true.
		if (!settings.unsubscribing) {
			SecureWifiSettings.LOG.warn("unsubscribe button clicked by user for license {}", license);
			settings.unsubscribing = true;
			new StringBuilder("3.5 - SWF Screen, clicked unsubscribe ").append(license.getProductId()).append("-").append(settings.entrySource);
			settings.new LicenseTask(license, 2).execute(new Void[0]);
			dialog.dismiss();
		}
	}
}
