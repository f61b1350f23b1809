/*
 * Clicking the attached view opens a dialog where the user types a THROTTLING_MAX_KBPS value. OK
 * passes the dialog's edit field to SecureWifiSettings$3$1, which saves the text. Cancel goes to
 * SecureWifiSettings$3$2.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velledex.resources.R;

final class SecureWifiSettings$3 implements View.OnClickListener {
	final SecureWifiSettings settings;

	SecureWifiSettings$3(final SecureWifiSettings secureWifiSettings) {
		settings = secureWifiSettings;
	}

	@Override
	public final void onClick(final View view) {
		// The layout is inflated with no parent because the dialog builder hosts it, and the edit
		// field is then looked up inside this view.
		final View inflate = LayoutInflater.from(view.getContext()).inflate(R.layout.bitrate_set_dialog, null);
		final AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(view.getContext());
		alertDialog$Builder.setView(inflate);
		// The OK listener keeps this field reference and reads its text only at click time, so the
		// text typed before OK is what gets saved.
		final EditText editText = (EditText)inflate.findViewById(R.id.bitrate_set_dialog_edittext);
		alertDialog$Builder.setPositiveButton(settings.getString(android.R.string.ok), new SecureWifiSettings$3$1(this, editText));
		alertDialog$Builder.setNegativeButton(settings.getString(android.R.string.cancel), new SecureWifiSettings$3$2(this));
		alertDialog$Builder.create().show();
	}
}
