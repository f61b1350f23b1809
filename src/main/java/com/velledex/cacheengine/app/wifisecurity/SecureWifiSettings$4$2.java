package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;

/**
 * SecureWifiSettings$4$2 - inner class
 * clicking on cancel: closes the dialog, nothing is stored.
 */
final class SecureWifiSettings$4$2 implements DialogInterface.OnClickListener {
    final SecureWifiSettings$4 outer;

    SecureWifiSettings$4$2(final SecureWifiSettings$4 parent) {
        this.outer = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
