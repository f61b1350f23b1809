package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velledex.resources.R;

/**
 * SecureWifiSettings$4 - inner class.
 * This class is for when the user wants to override the MMC request interval.
 */
final class SecureWifiSettings$4 implements View.OnClickListener {

    /**
     * Builds the override dialog from its layout. The OK handler gets the EditText so it can read
     * the value when pressed.
     */
    @Override
    public final void onClick(final View view) {
        final LayoutInflater inflater = LayoutInflater.from(view.getContext());
        final View setView = inflater.inflate(R.layout.override_mmc_interval_dialog, null);
        final AlertDialog.Builder set_dialog = new AlertDialog.Builder(view.getContext());
        set_dialog.setView(setView);

        // The lookup uses the inflated view because the field exists only in the dialog layout,
        // not in the activity.
        final EditText editText = (EditText) setView.findViewById(R.id.override_set_dialog_edittext);
        set_dialog.setPositiveButton(settings.getString(android.R.string.ok),
                new SecureWifiSettings$4$1(this, editText));
        set_dialog.setNegativeButton(settings.getString(android.R.string.cancel),
                new SecureWifiSettings$4$2(this));
        set_dialog.create().show();
    }

    final SecureWifiSettings settings;

    /**
     * Instantiates a new secure wifi settings$4.
     *
     * @param parent the parent
     */
    SecureWifiSettings$4(final SecureWifiSettings parent) {
        this.settings = parent;
    }
}
