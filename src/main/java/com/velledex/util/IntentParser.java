package com.velledex.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Reads a service's start intent: a service started with ServiceStarter's foreground extra must
 * go to the foreground at once, which this does with the app's ongoing notification.
 */
public class IntentParser {
    public static final String EXTRA_FOREGROUND = "com.velledex.util.extra.FOREGROUND";
    static final String CHANNEL_ID = "velledex_service";
    static final int NOTIFICATION_ID = 4242;

    /** The ongoing notification's app name and icon, shared by every service of the app. */
    public static final NotificationInfo notificationInfo = new NotificationInfo();

    private final Service service;
    private boolean foreground;

    public IntentParser(Service service) {
        this.service = service;
    }

    /** Takes the client's notification settings. */
    public static void parse(Context context, NotificationInfo config) {
        notificationInfo.setAppName(config.appName);
        notificationInfo.setIcon(config.icon);
    }

    public boolean isForeground(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false);
    }

    /** Puts the service in the foreground when the intent asks for it; returns whether it did. */
    public boolean handleStartIntent(Intent intent) {
        if (!isForeground(intent)) {
            return false;
        }
        showNotification(service);
        return true;
    }

    public void showNotification(Context context) {
        service.startForeground(NOTIFICATION_ID, build(context));
        foreground = true;
    }

    /** Refreshes the ongoing notification while the service is in the foreground. */
    public void updateNotification(Context context) {
        if (foreground) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, build(context));
        }
    }

    private static Notification build(Context context) {
        String name = notificationInfo.appName == null ? context.getPackageName() : notificationInfo.appName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again only renames it.
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(notificationInfo.icon != 0 ? notificationInfo.icon : context.getApplicationInfo().icon)
                .setContentTitle(name)
                .setOngoing(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /** The name and icon the ongoing notification shows. */
    public static final class NotificationInfo {
        private volatile String appName;
        private volatile int icon;

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }
    }
}
