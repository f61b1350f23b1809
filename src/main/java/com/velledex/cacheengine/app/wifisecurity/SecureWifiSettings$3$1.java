/*
 * Saves the dialog's edit text under THROTTLING_MAX_KBPS when OK is pressed, then closes the
 * dialog.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velledex.settings.PreferenceKey;

final class SecureWifiSettings$3$1 implements DialogInterface.OnClickListener {
	final SecureWifiSettings$3 outer;

	final EditText editText;

	SecureWifiSettings$3$1(final SecureWifiSettings$3 parent, final EditText editText) {
		this.outer = parent;
		this.editText = editText;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The text is stored as typed, with no parsing, unlike the interval dialogs, which reject
		// non-numeric input.
		outer.settings.preferences.putString(PreferenceKey.THROTTLING_MAX_KBPS, editText.getText().toString());
		dialog.dismiss();
	}
}
