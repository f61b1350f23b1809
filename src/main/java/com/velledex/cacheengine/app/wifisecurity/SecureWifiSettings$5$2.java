package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;

/**
 * SecureWifiSettings$5$2 - inner class
 * clicking on cancel: closes the dialog, nothing is stored.
 */
final class SecureWifiSettings$5$2 implements DialogInterface.OnClickListener {
    final SecureWifiSettings$5 outer;

    SecureWifiSettings$5$2(final SecureWifiSettings$5 parent) {
        this.outer = parent;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
