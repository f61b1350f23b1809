/*
 * Reacts when the user flips the Secure Wi-Fi toggle. Turning it off asks for confirmation. Yes
 * calls access$3000, may set the per-SSID temporary-disable flag, and sends a settings-change
 * event. No turns the toggle back on. Turning it on clears that flag and enables protection only
 * when a license is active, the network is Wi-Fi, and one of three things holds:
 * PROTECT_SECURE_WIFIS is set, the network is open, or the user already enabled it. Otherwise an
 * explanation is shown and the toggle is unchecked.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.CompoundButton;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SystemEvents;

/**
 * SecureWifiSettings$61 - inner class.
 */
final class SecureWifiSettings$61 implements CompoundButton.OnCheckedChangeListener {
	final SecureWifiSettings settings;

	SecureWifiSettings$61(final SecureWifiSettings secureWifiSettings) {
		settings = secureWifiSettings;
	}

	@Override
	public final void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
		// isPressed is false for changes made in code, such as the setChecked calls below, so
		// those calls do not re-enter this logic.
		if (button.isPressed()) {
			final String connectionTypeName = settings.networkMonitor.getCurrentNetwork().getConnectionType().toString();
			final String ssidName = settings.networkMonitor.getCurrentNetwork().getSsid();
			final boolean licenseActive = settings.preferences.getBoolean(PreferenceKey.LICENSE_ACTIVE);
			final String licenseStatus = licenseActive ? "PURCHASED" : "NOT PURCHASED";
			// The toggle is re-enabled at the end of this method. Because show() returns at once,
			// it becomes usable again while a dialog is still open.
			settings.secureWifiToggle.setEnabled(false);
			settings.secureWifiToggle.invalidate();
			SecureWifiSettings.LOG.warn("toggle changed: " + String.valueOf(isChecked));
			if (!isChecked) {
				// The user-enabled state is cleared only when the user confirms (access$3000). The No
				// button below only rechecks the toggle.
				new StringBuilder("2.41 - SWF Screen - Toggle button OFF, ").append(connectionTypeName).append(", ").append(ssidName).append(", ").append(licenseStatus);
				AlertDialog.Builder alertDialog$Builder = new AlertDialog.Builder(button.getContext());
				alertDialog$Builder.setMessage(String.format(settings.getString(R.string.turn_off_confirmation), settings.productInfo.getProductName())).setPositiveButton(settings.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						SecureWifiSettings.LOG.warn("turned off secure wifi via dialog");
						settings.secureWifiToggle.setChecked(false);
						SecureWifiSettings.access$3000(settings);
						// The temporary-disable flag is written only on a network that is not
						// secure. On a secure network it keeps whatever value it had.
						if (!settings.networkMonitor.getCurrentNetwork().isSecure()) {
							settings.preferences.putBoolean(PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, true);
						}
						// Sent after the preference writes, so anything handling the event can
						// read the updated values.
						settings.eventNotifier.onSystemEventAsync(SystemEvents.SystemEventType.SETTINGS_CHANGE);
					}
				}).setNegativeButton(settings.getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						// Undoes the user's flip. The toggle is not pressed here, so this call
						// does not re-run the handler.
						settings.secureWifiToggle.setChecked(true);
						settings.secureWifiToggle.invalidate();
					}
				}).show();
			}
			else {
				new StringBuilder("2.40 - SWF Screen - Toggle button ON, ").append(connectionTypeName).append(", ").append(ssidName).append(", ").append(licenseStatus);
				// Cleared before any license or network check, so even a refused enable drops the
				// per-SSID flag.
				settings.preferences.putBoolean(PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, false);
				final String applicationName = CacheUtilities.getApplicationName(settings);
				String s;
				boolean enable;
				// The checks run in order and the first match wins: no license, then non-Wi-Fi,
				// then the allowed case, then the secure-Wi-Fi refusal.
				if (!licenseActive) {
					s = settings.getString(R.string.please_purchase_first);
					enable = false;
				}
				else if (settings.networkMonitor.getCurrentNetwork().getConnectionType() != ConnectionType.WIFI) {
					s = "<html><body><h2>Cellular is already secure</h2><p>" + applicationName + " will automatically turn on when you connect to Wi-Fi.</p></body></html>";
					enable = false;
				}
				else if (settings.preferences.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS) || settings.networkMonitor.getCurrentNetwork().getConnectionType() != ConnectionType.WIFI || !settings.networkMonitor.getCurrentNetwork().isSecure() || settings.secureWifiState.isUserEnabled()) {
					s = "";
					enable = true;
				}
				else {
					s = "<html><body><h2>" + settings.wifiInfo.getNetworkName() + " is already secure</h2><p>" + applicationName + " will automatically turn on when you connect to an unsecured Wi-Fi.</p></body></html>";
					enable = false;
				}
				if (!enable) {
					// Unchecked at once so the toggle reads off while the explanation is shown.
					// setCancelable(false) means only OK closes that dialog.
					settings.secureWifiToggle.setChecked(false);
					new AlertDialog.Builder(button.getContext()).setMessage(Html.fromHtml(s)).setCancelable(false).setPositiveButton(settings.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialogInterface, final int n) {
							settings.secureWifiToggle.setChecked(false);
						}
					}).show();
				}
				else {
					// All checks passed, so the actual enabling is left to the activity.
					settings.enableSecureWifi();
				}
			}
			settings.secureWifiToggle.setEnabled(true);
			settings.secureWifiToggle.invalidate();
		}
	}
}
