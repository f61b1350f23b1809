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
import android.webkit.WebView;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.settings.SurveyFragment;
import com.velledex.cacheengine.settings.SurveyFragmentTest;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;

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
        new NotificationScheduler(app, ((CacheEngineApplication) app).getComponent().getSettingsStore()).scheduleSurveyReminder(set(new SurveyConfig(), "reminder", atNine));
        assertEquals(List.of(day + 9 * HOUR, CookieDomainUtil.startOfDay(day + 33 * HOUR) + 9 * HOUR), alarmTimes(app));

        ReminderConfig random = set(set(set(set(new ReminderConfig(), "identifier", "random"), "maxReminders", 1),
                "timeframeRandom", new long[][] {{20 * HOUR, 21 * HOUR}}), "startAtMillis", day + 8 * HOUR);
        new NotificationScheduler(app, ((CacheEngineApplication) app).getComponent().getSettingsStore()).scheduleSurveyReminder(set(new SurveyConfig(), "reminder", random));
        long randomTime = alarmTimes(app).get(1); // between the two nine o'clock alarms
        assertTrue(randomTime >= day + 20 * HOUR && randomTime <= day + 21 * HOUR);
    }

    @Test
    public void theOpenSurveysRemindersFireHourlyUnderIdsFrom200AndCompletingItMovesThemToTheNext() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        long now = SurveyFragmentTest.loadTrial(0);
        ((CacheEngineApplication) app).getComponent().getSettingsStore().putLong(PreferenceKey.AOID, 42L);
        SurveyFragment survey = SurveyFragmentTest.show("first");
        TrialSurveyManager trial = survey.trialSurveyManager;

        trial.onConfigUpdated(MoboConfigInstance.get());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<Integer> ids = new ArrayList<Integer>();
        Intent fired = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            fired = shadowOf(alarm.operation).getSavedIntent();
            ids.add(fired.getIntExtra(NotificationScheduler.EXTRA_NOTIFICATION_ID, -1));
        }
        Collections.sort(ids);
        assertEquals(List.of(now + 2 * HOUR, now + 3 * HOUR), alarmTimes(app));
        assertEquals(List.of(200, 201), ids);

        // the alarm fires: its notification shows under its id
        new NotificationScheduler.ReminderReceiver().onReceive(app, fired);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        int firedId = fired.getIntExtra(NotificationScheduler.EXTRA_NOTIFICATION_ID, -1);
        assertNotNull(shadowOf(notifications).getNotification(firedId));

        // the survey is done: its reminders are cleared and the next phase's are set
        WebView web = (WebView) survey.getView();
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1/thanks", null);
        assertNull(shadowOf(notifications).getNotification(firedId));
        assertEquals(List.of(now + 4 * HOUR, now + 5 * HOUR), alarmTimes(app));
    }
}
