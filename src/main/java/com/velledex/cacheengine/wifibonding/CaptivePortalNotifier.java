/*
 * Shows or clears a captive-portal notification when connectivity changes. onConnectivityChanged
 * posts it once while a captive Wi-Fi connection is active and clears it otherwise. The
 * notification opens CaptivePortalHandlerActivity and carries two actions that broadcast command
 * codes to the configured ServiceManager class. The notificationShown flag is set when the
 * notification is posted and reset by clearNotification, which stops repeated posts while the
 * notification stays up.
 */
package com.velledex.cacheengine.wifibonding;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.core.app.NotificationCompat;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.portal.CaptivePortalCallback;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.resources.R;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

public class CaptivePortalNotifier implements CaptivePortalCallback {
	private static Logger logger;
	private final Context context;
	/**
	 * Guards against re-posting. Only clearNotification resets it, so a fresh notification needs a
	 * clear in between.
	 */
	private boolean notificationShown;
	private final Class<? extends ServiceManager> serviceClass;

	static {
		logger = LoggerProvider.INSTANCE.getLogger(CaptivePortalNotifier.class.getSimpleName());
	}

	public CaptivePortalNotifier(Context context, Class<? extends ServiceManager> serviceClass) {
		this.context = context;
		this.serviceClass = serviceClass;
	}

	@Override
	public final void onConnectivityChanged(boolean isCaptiveToday, CaptivePortalState captivePortal) {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (isCaptiveToday) {
			// Wi-Fi connection info is read only for the debug log.
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			logger.debug("CP: networkInfo: {} wifiInfo: {}", networkInfo, wifiInfo);
		}
		// All four conditions must hold: the captive flag is set, an active network exists, it is
		// connected, and it is Wi-Fi. A captive flag on mobile data leads to clearing instead.
		boolean showNotification = isCaptiveToday && networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
		if (showNotification) {
			if (!this.notificationShown) {
				String ssidDisplay = captivePortal.getSsid();
				if (ssidDisplay == null) {
					logger.warn("CP: SSID not set? Skipping");
					// Returning here leaves notificationShown false and clears nothing, so a later
					// call with an SSID set can still post.
					return;
				}
				logger.warn("CP: showing notification");
				Resources res = this.context.getResources();
				// When UIHelper.hasValue accepts the SSID, a suffix is added, so an SSID of Cafe
				// goes into the body as Cafe Wi-Fi.
				String contentText = String.format(res.getString(R.string.notif_captiveportal_body), new Object[]{ssidDisplay + (UIHelper.hasValue(ssidDisplay) ? " Wi-Fi" : "")});
				NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context).setContentTitle(res.getString(R.string.notif_captiveportal_title)).setContentText(contentText);
				Intent intent = new Intent(this.context, CaptivePortalHandlerActivity.class);
				// NEW_TASK together with CLEAR_TASK makes the activity start in a fresh task each
				// time the notification is tapped.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent launchIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(launchIntent);
				NotificationCompat.Builder iconBuilder = builder.setSmallIcon(R.drawable.dbltap);
				iconBuilder.setAutoCancel(true);
				// 2 is NotificationCompat.PRIORITY_MAX.
				iconBuilder.setPriority(2);
				NotificationCompat.Builder actionBuilder = iconBuilder;
				long[] noVibration = new long[0];
				actionBuilder.setVibrate(noVibration);
				// The two broadcasts differ only in their extra, which PendingIntent matching
				// ignores, so the distinct request codes 1 and 2 keep them from replacing each
				// other.
				NotificationCompat.Builder finalBuilder = actionBuilder.addAction(R.drawable.ic_action_accept, res.getString(R.string.notif_captiveportal_positive_action), createActionIntent(512, 1)).addAction(R.drawable.ic_action_cancel, res.getString(R.string.notif_captiveportal_negative_action), createActionIntent(513, 2));
				notificationManager.notify(1989, finalBuilder.build());
				this.notificationShown = true;
			}
			return;
		}
		// Any failed condition clears the notification, which also resets notificationShown.
		clearNotification();
	}

	@Override
	public final void clearNotification() {
		logger.warn("CP: clearing notification");
		((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1989);
		this.notificationShown = false;
	}

	private PendingIntent createActionIntent(int action, int requestCode) {
		Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").setComponent(new ComponentName(this.context, this.serviceClass.getName())).putExtra("command", action);
		return PendingIntent.getBroadcast(this.context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
