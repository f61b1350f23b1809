package com.velledex.service.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.manager.blockedtraffic.BlockedTrafficNotifier;
import com.velledex.resources.R;

/**
 * Posts the blocked-traffic notification, one at a time: a newer host replaces the older one.
 */
public class BlockedTrafficNotifierImpl implements BlockedTrafficNotifier {

    static final int NOTIFICATION_ID = 42;
    static final String CHANNEL_ID = "velledex_events";

    private final Context context;

    public BlockedTrafficNotifierImpl(Context context) {
        this.context = context;
    }

    @Override
    public void notifyBlocked(String host) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_events), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getString(R.string.notification_blocked_traffic_title))
                .setContentText(context.getString(R.string.notification_blocked_traffic_text, host))
                .setAutoCancel(true)
                .build());
    }
}
