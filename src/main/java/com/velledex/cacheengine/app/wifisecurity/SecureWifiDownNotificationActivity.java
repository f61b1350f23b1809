/*
 * Shows a non-cancelable two-button warning dialog the first time the activity resumes and ends
 * the activity through disconnect. The message, both button labels and both click handlers come
 * from protected hooks that subclasses override, and onResume reads all of them while building the
 * dialog. Here the positive button only calls disconnect. The negative one first tries to disable
 * the current Wi-Fi network through WifiManager and then calls disconnect whatever the result.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.resources.R;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

/**
 * Dialog to ask if the secure Wi-Fi should be disabled or kept active.
 */
public class SecureWifiDownNotificationActivity extends Activity {

	protected static final Logger log = LoggerProvider.INSTANCE.getLogger(SecureWifiDownNotificationActivity.class.getName());

	/**
	 * Set once the dialog is built so that later resumes of the same instance don't stack a second
	 * dialog; a recreated activity starts with false again.
	 */
	private boolean dialogShown = false;

	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.secure_wifi_down_notification);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing is dismissed so its window is not left attached to the destroyed
		// activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	protected CharSequence getMessage() {
		// The string resource is parsed as HTML, so any markup in it renders as styled text.
		return Html.fromHtml(getResources().getString(R.string.secure_wifi_down_dlg_msg));
	}

	protected int getPositiveButtonText() {
		return R.string.proceed;
	}

	protected int getNegativeButtonText() {
		return R.string.disconnect;
	}

	protected View.OnClickListener getPositiveClickListener() {

		View.OnClickListener positiveClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				disconnect();
			}
		};

		return positiveClickListener;
	}

	protected View.OnClickListener getNegativeClickListener() {
		
		View.OnClickListener negativeCickListener = new View.OnClickListener() {
			public void onClick(View v) {
			    WifiManager wifiManager  = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			    WifiInfo wifiInfo;
			    wifiInfo = wifiManager.getConnectionInfo();
			    // Disables the network id reported by the current connection info; a false result
			    // is only logged, and disconnect runs either way.
			    if (!wifiManager.disableNetwork(wifiInfo.getNetworkId())) {
                    log.warn("disaleNetwork was NOT sucessfull, could not disable network, id: " + wifiInfo.getNetworkId() + ", SSID: " + wifiInfo.getSSID());
			    } else {
                    log.debug("disableNetwork sucessfully, id: " + wifiInfo.getNetworkId() + ", SSID:" + wifiInfo.getSSID());
			    }
				disconnect();
			}
		};

		return negativeCickListener;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!dialogShown) {
			LayoutInflater li = LayoutInflater.from(SecureWifiDownNotificationActivity.this);
			View titleView = li.inflate(R.layout.dialog_title, null);
			TextView title = (TextView) titleView.findViewById(R.id.dialog_title_text);
			ImageView iconView = (ImageView) titleView.findViewById(R.id.dialog_title_icon);
            iconView.setVisibility(View.VISIBLE);
			title.setText(R.string.warning);
			View dialogView = li.inflate(R.layout.two_button_dialog, null);
			TextView description = (TextView) dialogView.findViewById(R.id.dialog_description);
			description.setText(getMessage());
			Button button1 = (Button) dialogView.findViewById(R.id.button1);
			button1.setText(getPositiveButtonText());
			Button button2 = (Button) dialogView.findViewById(R.id.button2);
			button2.setText(getNegativeButtonText());
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
			alertDialogBuilder.setCustomTitle(titleView).setView(dialogView).setCancelable(false);
			// show() both creates and displays the dialog; the listeners are attached to the
			// inflated buttons afterwards, which works because those buttons belong to the
			// dialog's view.
			dialog = alertDialogBuilder.show();
			button1.setOnClickListener(getPositiveClickListener());
			button2.setOnClickListener(getNegativeClickListener());
			dialogShown = true;
		}
	}

	/**
	 * Clears the ServiceManager paused flag, cancels notification 3 and finishes the activity;
	 * being final, subclasses cannot change how the dialog ends.
	 */
	protected final void disconnect() {
		ServiceManager.clearPausedFlag();
		ServiceManager.cancelNotification(this, 3);
		finish();
	}
}
