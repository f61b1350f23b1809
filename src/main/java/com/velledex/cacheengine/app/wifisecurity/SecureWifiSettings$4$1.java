/*
 * OK handler for the MMC request interval dialog. It parses the typed text as a long and, only if
 * that succeeds, marks the interval overridden and stores the value. On bad input it logs the text
 * and writes neither preference. The dialog closes in both cases.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;
import android.widget.EditText;

import com.velledex.settings.PreferenceKey;

/**
 * SecureWifiSettings$4$1 - inner class
 * clicking on ok
 */
final class SecureWifiSettings$4$1 implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            // An empty field, "abc" or "99999999999999999999" (beyond the long range) throws here
            // and skips both writes. "-5" parses and is stored.
            Long value = Long.parseLong(editText.getText().toString());
            this.outer.settings.preferences.putBoolean(PreferenceKey.MMC_REQUEST_INTERVAL_OVERRIDDEN, true);
            this.outer.settings.preferences.putLong(PreferenceKey.MMC_REQUEST_INTERVAL, value.longValue());
        } catch (NumberFormatException e) {
            SecureWifiSettings.LOG.error("Invalid value {}", editText.getText().toString());
        }
        dialog.dismiss();
    }

    final SecureWifiSettings$4 outer;

    final EditText editText;

    /**
     * Instantiates a new secure wifi settings$4$1.
     *
     * @param parent the parent
     * @param editText the edit text
     */
    SecureWifiSettings$4$1(final SecureWifiSettings$4 parent, final EditText editText) {
        this.outer = parent;
        this.editText = editText;
    }
}
