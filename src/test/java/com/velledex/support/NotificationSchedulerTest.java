package com.velledex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velledex.common.util.CookieDomainUtil;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.cacheengine.SharedPreferencesStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {

    private static final long HOUR = 3600000L;

    private static <T> T set(T target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
        return target;
    }

    private static SettingsStore settings(Context app) {
        PropertyBuilder defaults = new PropertyBuilder();
        return new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(new SharedPreferencesStore(
                app.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE)), defaults),
                defaults, new DefaultValidatingPreferenceStore(defaults));
    }

    private static List<Long> alarmTimes(Context app) {
        List<Long> times = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        Collections.sort(times);
        return times;
    }

    @Test
    public void timeOfDayRemindersFireAtTheirTimeOnSuccessiveDaysAndRandomOnesWithinTheirFrame() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long day = CookieDomainUtil.startOfDay(System.currentTimeMillis() + 2 * 24 * HOUR);
        ReminderConfig atNine = set(set(set(set(new ReminderConfig(), "identifier", "nine"), "maxReminders", 2),
                "timeOfDayTriggersMillis", new long[] {9 * HOUR}), "startAtMillis", day + 8 * HOUR);
        new NotificationScheduler(app, settings(app)).scheduleSurveyReminder(set(new SurveyConfig(), "reminder", atNine));
        assertEquals(List.of(day + 9 * HOUR, CookieDomainUtil.startOfDay(day + 33 * HOUR) + 9 * HOUR), alarmTimes(app));

        ReminderConfig random = set(set(set(set(new ReminderConfig(), "identifier", "random"), "maxReminders", 1),
                "timeframeRandom", new long[][] {{20 * HOUR, 21 * HOUR}}), "startAtMillis", day + 8 * HOUR);
        new NotificationScheduler(app, settings(app)).scheduleSurveyReminder(set(new SurveyConfig(), "reminder", random));
        long randomTime = alarmTimes(app).get(1); // between the two nine o'clock alarms
        assertTrue(randomTime >= day + 20 * HOUR && randomTime <= day + 21 * HOUR);
    }

    @Test
    public void surveyRemindersFireAtTheConfiguredIntervalUnderIdsFrom200AndClearingCancelsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsStore settings = settings(app);
        long start = System.currentTimeMillis() + HOUR;
        ReminderConfig reminder = set(set(set(set(new ReminderConfig(), "identifier", "phase1"), "maxReminders", 2),
                "intervalMillis", HOUR), "startAtMillis", start);
        SurveyConfig survey = set(new SurveyConfig(), "reminder", reminder);
        NotificationScheduler scheduler = new NotificationScheduler(app, settings);

        scheduler.scheduleSurveyReminder(survey);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<Long> times = new ArrayList<Long>();
        List<Integer> ids = new ArrayList<Integer>();
        Intent fired = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            ids.add(intent.getIntExtra(NotificationScheduler.EXTRA_NOTIFICATION_ID, -1));
            fired = intent;
        }
        Collections.sort(times);
        Collections.sort(ids);
        assertEquals(List.of(start + HOUR, start + 2 * HOUR), times);
        assertEquals(List.of(200, 201), ids);
        assertTrue(scheduler.isReminderSet(reminder));

        // the alarm fires: its notification shows under its id
        new NotificationScheduler.ReminderReceiver().onReceive(app, fired);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int firedId = fired.getIntExtra(NotificationScheduler.EXTRA_NOTIFICATION_ID, -1);
        assertNotNull(shadowOf(notifications).getNotification(firedId));

        scheduler.clearReminders();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(firedId));
        assertTrue(!scheduler.isReminderSet(reminder));
    }
}
