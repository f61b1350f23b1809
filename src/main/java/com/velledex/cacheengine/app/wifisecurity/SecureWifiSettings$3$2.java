package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;

/**
 * SecureWifiSettings$3$2 - inner class
 * clicking on cancel: closes the dialog, nothing is stored.
 */
final class SecureWifiSettings$3$2 implements DialogInterface.OnClickListener {
    final SecureWifiSettings$3 outer;

    SecureWifiSettings$3$2(final SecureWifiSettings$3 parent) {
        this.outer = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
