/*
 * Reuses the base warning dialog to tell the user that a website cannot be protected, taking the
 * address from the launch intent's "website" extra. onCreate stores the address before the base
 * onResume builds the dialog and calls getMessage. Both buttons only call disconnect, so neither
 * one disables the network.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.velledex.resources.R;
import com.velledex.settings.TextUtils2;

/**
 * Dialog warning that a non-secured website cannot be protected.
 */
public class SecureWifiNonSecureWebsiteActivity extends SecureWifiDownNotificationActivity {

	protected String websiteUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launchedIntent = getIntent();

		if (launchedIntent != null) {
			// A missing extra becomes an empty string through nullToEmpty; without a launch
			// intent, websiteUrl stays null.
			websiteUrl = TextUtils2.nullToEmpty(launchedIntent
					.getStringExtra("website"));
		}

		log.debug("Non-secured website: " + websiteUrl);

	}

	@Override
	protected final CharSequence getMessage() {
		// The address is put into the string resource's format argument and the result is then
		// parsed as HTML.
		return Html.fromHtml(getResources().getString(R.string.secure_wifi_cant_protect_site, websiteUrl));
	}

	@Override
	protected final int getPositiveButtonText() {
		return R.string.go_back;
	}

	@Override
	protected final int getNegativeButtonText() {
		return R.string.proceed;
	}

	@Override
	protected final View.OnClickListener getPositiveClickListener() {

		return new View.OnClickListener() {
			public void onClick(View v) {
				disconnect();
			}
		};
	}

	@Override
	protected final View.OnClickListener getNegativeClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				disconnect();
			}
		};
	}

}
