/*
 * Click handler that dismisses the dialog if it is still open and starts a new instance of the
 * screen's own activity class. It then finishes the current instance unless stayOnScreen is set.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

final class SecureWifiSettings$42 implements View.OnClickListener {
	final SecureWifiSettings settings;

	final AlertDialog dialog;

	SecureWifiSettings$42(final SecureWifiSettings secureWifiSettings, final AlertDialog alertDialog) {
		settings = secureWifiSettings;
		dialog = alertDialog;
	}

	@Override
	public final void onClick(final View view) {
		// The null check lets this handler be built without a dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		settings.startActivity(new Intent(settings, settings.getClass()));
		if (!settings.preferences.stayOnScreen()) {
			settings.finish();
		}
	}
}
