/*
 * Handles the buttons of a CCPA request dialog. Neutral only logs. Negative picks a delete request
 * and Positive a know request. For either, the handler gets a description from CcpaMessages and
 * opens the report-problem activity with that description and the type's value as extras.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.DialogInterface;
import android.content.Intent;

import com.velledex.settings.CcpaMessages;

final class SecureWifiSettings$67 implements DialogInterface.OnClickListener {
	final SecureWifiSettings settings;

	SecureWifiSettings$67(final SecureWifiSettings secureWifiSettings) {
		settings = secureWifiSettings;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
		String s = null;
		CcpaMessages.CcpaRequestType ccpaRequestType = null;
		// Any other value of n, such as a list item index, matches no case and leaves s null, so
		// nothing is launched.
		switch (n) {
		case DialogInterface.BUTTON_NEUTRAL:
			SecureWifiSettings.LOG.warn("CCPA: user cancelled dialog");
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			SecureWifiSettings.LOG.warn("CCPA: user select delete");
			ccpaRequestType = CcpaMessages.CcpaRequestType.CCPA_DELETE;
			s = CcpaMessages.describeRequest(ccpaRequestType);
			break;
		case DialogInterface.BUTTON_POSITIVE:
			SecureWifiSettings.LOG.warn("CCPA: user select know more");
			ccpaRequestType = CcpaMessages.CcpaRequestType.CCPA_KNOW;
			s = CcpaMessages.describeRequest(ccpaRequestType);
			break;
		}
		// s becomes non-null only in the two request branches, and both also set ccpaRequestType,
		// so getValue is called only once a type is set.
		if (s != null) {
			// The application context only names the target component; startActivity is still
			// called on the activity itself.
			final Intent intent = new Intent(settings.getApplicationContext(), settings.activityProvider.getReportProblemActivityClass());
			intent.putExtra("description", s);
			intent.putExtra("action", ccpaRequestType.getValue());
			settings.startActivity(intent);
		}
	}
}
