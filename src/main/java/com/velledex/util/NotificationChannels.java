package com.velledex.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Creates the notification channels the app posts on (Android 8 and later need one per
 * notification).
 */
public final class NotificationChannels {

    private NotificationChannels() {
    }

    /**
     * Creates (or updates) the channel and returns its id for the notification builder.
     * channelOption is the channel's lock-screen visibility.
     */
    public static String createChannel(final Context context, final String channelName, final String channelDescription, final int importance, final String channelId, final int channelOption) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setLockscreenVisibility(channelOption);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return channelId;
    }
}
