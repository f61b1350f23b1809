package com.velledex.support;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.velledex.SurveyReminderScheduler;
import com.velledex.common.config.NotificationConfig;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.resources.R;
import com.velledex.settings.SettingsStore;
import com.velledex.util.NotificationChannels;

import javax.inject.Inject;

/**
 * The Android reminder scheduler: each survey reminder is an alarm that posts its notification
 * under the reminder's notification id; tapping it opens the app with the survey.
 */
public class NotificationScheduler extends SurveyReminderScheduler {

    static final String EXTRA_NOTIFICATION_ID = "notification_id";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_BODY = "body";
    static final String CHANNEL_ID = "velledex_survey";

    private final Context context;

    @Inject
    public NotificationScheduler(Context context, SettingsStore prefs) {
        super(prefs);
        this.context = context;
    }

    @Override
    protected void scheduleAlarm(int id, long delayInMillis, NotificationConfig notificationConfig, boolean isNotificationDriven) {
        // an alert-driven reminder has no notification: the app asks when it opens
        if (!isNotificationDriven) {
            return;
        }
        Intent intent = new Intent(context, ReminderReceiver.class)
                .putExtra(EXTRA_NOTIFICATION_ID, id)
                .putExtra(EXTRA_TITLE, notificationConfig.getTitle())
                .putExtra(EXTRA_BODY, notificationConfig.getBody());
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, delayInMillis, createPendingIntent(context, id, intent));
    }

    @Override
    protected void cancelAlarm(int id, NotificationConfig notificationConfig, boolean isNotificationDriven) {
        getAlarmManager().cancel(createPendingIntent(context, id, new Intent(context, ReminderReceiver.class)));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    @Override
    protected long getInstallTime() {
        try {
            // the reference is the install or the last upgrade
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return System.currentTimeMillis();
        }
    }

    @Override
    public void clearReminders() {
        scheduleReminder(new ReminderConfig());
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent createPendingIntent(Context context, int id, Intent intent) {
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Posts the notification of a reminder whose alarm fired. */
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
            Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (open == null) {
                open = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
            }
            open.putExtra("show_survey", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String channel = NotificationChannels.createChannel(context, context.getString(R.string.survey_notification_channel),
                    context.getString(R.string.survey_notification_channel), NotificationManager.IMPORTANCE_DEFAULT, CHANNEL_ID, 1);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_BODY))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        }
    }
}
