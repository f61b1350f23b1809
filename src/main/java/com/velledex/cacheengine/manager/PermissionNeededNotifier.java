package com.velledex.cacheengine.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.velledex.resources.R;

/**
 * Posts the permission-needed notification; tapping it opens the app's page in the system
 * settings, where the permission is granted.
 */
public class PermissionNeededNotifier implements PermissionNeededNotifierAPI {

    static final int NOTIFICATION_ID = 40;
    static final String CHANNEL_ID = "velledex_events";

    private final Context context;
    private final EventNotificationRegistry registry;

    public PermissionNeededNotifier(Context context, EventNotificationRegistry registry) {
        this.context = context;
        this.registry = registry;
    }

    @Override
    public void notifyPermissionNeeded(String permission) {
        if (!registry.register(NOTIFICATION_ID)) {
            return;
        }
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_events), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getString(R.string.notification_permission_needed_title))
                .setContentText(context.getString(R.string.notification_permission_needed_text, permission))
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, settings, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void clear() {
        registry.unregister(NOTIFICATION_ID);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
