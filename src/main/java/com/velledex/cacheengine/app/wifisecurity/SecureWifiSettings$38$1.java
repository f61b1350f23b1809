package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.content.Intent;

import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.resources.R;

/**
 * Runs on the UI thread when the captive-portal check found a portal: offers the sign-in page;
 * Ignore stops the prompt for this screen.
 */
final class SecureWifiSettings$38$1 implements Runnable {
    final SecureWifiSettings$38 outer;

    SecureWifiSettings$38$1(final SecureWifiSettings$38 parent) {
        this.outer = parent;
    }

    @Override
    public final void run() {
        final SecureWifiSettings settings = outer.settings;
        if (settings.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(settings)
                .setTitle(R.string.notif_captiveportal_title)
                .setMessage(R.string.captive_portal_prompt)
                .setPositiveButton(R.string.notif_captiveportal_positive_action,
                        (dialog, which) -> settings.startActivity(new Intent(settings, CaptivePortalHandlerActivity.class)))
                .setNegativeButton(R.string.notif_captiveportal_negative_action,
                        (dialog, which) -> settings.captivePortalIgnored.set(true))
                .show();
    }
}
