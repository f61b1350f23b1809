/*
 * Background captive-portal check. When a portal is detected and captivePortalIgnored is false, it
 * posts SecureWifiSettings$38$1 to the UI thread.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.proxyserver.CaptivePortalDetector;

final class SecureWifiSettings$38 implements Runnable {
    final SecureWifiSettings settings;

    SecureWifiSettings$38(final SecureWifiSettings secureWifiSettings) {
        settings = secureWifiSettings;
    }

    @Override
    public final void run() {
		try {
			if (CaptivePortalDetector.isCaptive() && !settings.captivePortalIgnored.get()) {
				settings.runOnUiThread(new SecureWifiSettings$38$1(this));
			}
		}
		catch (Exception ex) {
			SecureWifiSettings.LOG.error("error with captive portal test, exiting. ", ex);
		}
		finally {
			// Cleared in finally, so the running flag drops whether a portal is found, none is
			// found, or the check throws.
			settings.captivePortalCheckRunning.set(false);
		}
    }
}
