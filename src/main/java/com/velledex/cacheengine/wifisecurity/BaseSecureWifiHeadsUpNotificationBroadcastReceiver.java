package com.velledex.cacheengine.wifisecurity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.velledex.cache.CaptivePortalState;
import com.velledex.resources.R;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.NotificationChannels;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * The Secure Wi-Fi heads-up notification and its actions: showNotification posts it with one
 * button per action, and each button broadcasts ACTION_SECURE_WIFI back to the app's receiver,
 * which hands the chosen action, with the network it was posted for, to handleAction.
 */
public abstract class BaseSecureWifiHeadsUpNotificationBroadcastReceiver extends BroadcastReceiver {

    protected static final Logger LOG = LoggerProvider.INSTANCE.getLogger(BaseSecureWifiHeadsUpNotificationBroadcastReceiver.class.getSimpleName());

    public static final String ACTION_SECURE_WIFI = "com.velledex.cacheengine.SECURE_WIFI_ACTION";
    public static final String EXTRA_ACTION = "secure_wifi_action";
    public static final String EXTRA_SSID = "ssid";
    public static final String EXTRA_BSSID = "bssid";
    public static final String EXTRA_SECURED = "secured";
    public static final String EXTRA_LAUNCH_INTENT = "launch_intent";
    public static final int NOTIFICATION_ID = 2233;
    static final String CHANNEL_ID = "2234";

    /** What a button of the heads-up notification does. */
    public enum SecureWifiAction {
        ADD_TO_AUTO_SECURE("Always secure"),
        LAUNCH_VPN("Secure now"),
        ADD_DO_NOT_WARN("Don't warn"),
        REMOVE_FROM_AUTO_SECURE("Stop securing"),
        LAUNCH_SECURE_WIFI_ACTIVITY("Secure Wi-Fi");

        public final String label;

        SecureWifiAction(final String label) {
            this.label = label;
        }
    }

    /**
     * Posts the heads-up notification for the current Wi-Fi network: the primary actions first,
     * then the secondary ones. A launch intent, when given, opens on a tap of the notification and
     * is handed on by LAUNCH_SECURE_WIFI_ACTIVITY.
     */
    public static void showNotification(final Context context, final List<SecureWifiAction> primaryActions,
            final List<SecureWifiAction> secondaryActions, final CaptivePortalState captivePortalState,
            final String bssid, final boolean isNetworkSecured, final boolean licensed, final Intent launchIntent) {
        final String ssid = captivePortalState.getSsid();
        LOG.warn("showNotification ssid={} secured={} licensed={} primary={} secondary={}", ssid, isNetworkSecured, licensed, primaryActions, secondaryActions);
        final String title = isNetworkSecured ? "Protect " + ssid + "?" : "Unsecured Wi-Fi " + (ssid == null ? "" : ssid);
        final String text = licensed ? "Secure Wi-Fi can protect this network." : "Get Secure Wi-Fi to protect this network.";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationChannels.createChannel(context, "Secure Wi-Fi", "Secure Wi-Fi alerts", 4, CHANNEL_ID, 1))
                .setSmallIcon(R.drawable.secure_wifi)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        final List<SecureWifiAction> actions = new ArrayList<SecureWifiAction>(primaryActions);
        for (final SecureWifiAction action : secondaryActions) {
            if (!actions.contains(action)) {
                actions.add(action);
            }
        }
        for (final SecureWifiAction action : actions) {
            final Intent intent = new Intent(ACTION_SECURE_WIFI).setPackage(context.getPackageName())
                    .putExtra(EXTRA_ACTION, action.name())
                    .putExtra(EXTRA_SSID, ssid)
                    .putExtra(EXTRA_BSSID, bssid)
                    .putExtra(EXTRA_SECURED, isNetworkSecured);
            if (launchIntent != null) {
                intent.putExtra(EXTRA_LAUNCH_INTENT, launchIntent);
            }
            builder.addAction(0, action.label, PendingIntent.getBroadcast(context, action.ordinal(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        final Notification notification = builder.build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!ACTION_SECURE_WIFI.equals(intent.getAction())) {
            return;
        }
        final SecureWifiAction action;
        try {
            action = SecureWifiAction.valueOf(intent.getStringExtra(EXTRA_ACTION));
        } catch (RuntimeException ex) {
            LOG.warn("unknown secure wifi action {}", intent.getStringExtra(EXTRA_ACTION));
            return;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        LOG.warn("secure wifi action {}", action);
        handleAction(context, action, intent.getStringExtra(EXTRA_SSID), intent.getStringExtra(EXTRA_BSSID),
                intent.getBooleanExtra(EXTRA_SECURED, false), (Intent) intent.getParcelableExtra(EXTRA_LAUNCH_INTENT));
    }

    /** Carries out one action for the network the notification was posted for. */
    protected abstract void handleAction(Context context, SecureWifiAction action, String ssid, String bssid,
            boolean isNetworkSecured, Intent launchIntent);
}
