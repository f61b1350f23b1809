package com.velledex;

import com.velledex.common.config.NotificationConfig;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.util.CookieDomainUtil;
import com.velledex.settings.DebugFlags;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ReminderScheduler;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.TextUtils2;
import com.velledex.settings.logging.LoggerProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Common implementation of ReminderScheduler logic for scheduling
 * surveys/reminders.
 */
abstract public class SurveyReminderScheduler implements ReminderScheduler
{
    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(SurveyReminderScheduler.class.getName());

    /**
     * Both constants are in milliseconds: 60 * 1000 and 24 * 60 * 60 * 1000.
     */
    private static final long ONE_MINUTE = 60000L;
    private static final long ONE_DAY = 86400000L;

    // first id handed out to survey reminder notifications
    private static final int NOTIFICATION_INDEX_START = 200;

    // needed to make the methods thread safe
    private final Object lock = new Object();

    protected final SettingsStore preferences;

    public SurveyReminderScheduler(SettingsStore prefs)
    {
        this.preferences = prefs;
    }

    /**
     * Schedule a survey/reminder based on config. Note that either a survey,
     * reminder or install/upgrade can have a set of reminders.
     *
     * @see ReminderScheduler#scheduleSurveyReminder(SurveyConfig)
     */
    @Override
    public final void scheduleSurveyReminder(SurveyConfig surveyConfig)
    {
        // The scheduling methods share this lock, so reading stored ids, allocating new ones and
        // writing the sets happen as one step.
        synchronized (lock)
        {
            scheduleSurveyFrom(surveyConfig, 0);
        }
    }

    /**
     * Schedule a survey reminder based on config. Note that either a survey,
     * reminder or install/upgrade can have a reminder chain. The scheduling of a
     * survey reminder is offset by the setting.
     *
     * @see ReminderScheduler#scheduleInstallReminder(TrialPhaseConfig)
     */
    @Override
    public final void scheduleInstallReminder(TrialPhaseConfig config)
    {
        synchronized (lock)
        {
            SurveyConfig surveyConfig = config.getSurvey();
            allocateNotificationIds(surveyConfig.getReminder().getMaxReminders());

            // The offset comes from the install reference time. A non-positive value falls back to
            // startAt or now inside scheduleSurveyFrom.
            long offset = surveyConfig.getInstallOffset(getInstallTime());
            logger.warn("Survey: detected offset for install/upgrade to start at: {}", offset);
            scheduleSurveyFrom(surveyConfig, offset);
        }
    }

    /**
     * Despite its name, this cancels every stored notification, whichever reminder owns it, using
     * this config's notification settings. It then empties both stored sets.
     */
    @Override
    public final void scheduleReminder(ReminderConfig reminderConfig)
    {
        synchronized (lock)
        {
            // cancel all existing reminders
            List<Integer> notificationsToCancel = getScheduledNotificationIds();
            // Ids are read before the sets are cleared; clearing first would leave nothing to
            // cancel.
            for (Integer i : notificationsToCancel)
            {
                cancelAlarm(i, reminderConfig.getNotification(), reminderConfig.isNotificationDriven());
            }

            logger.warn("Notificationxx: clearSchedule");
            // clear the preferences for scheduled reminders
            preferences.putStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, new HashSet<String>());
            preferences.putStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID, new HashSet<String>());
        }
    }

    @Override
    public final boolean isReminderSet(ReminderConfig reminderConfig)
    {
        // This is re-entered from scheduleSurveyFrom while the lock is already held. Java monitors
        // are reentrant, so it does not block.
        synchronized (lock)
        {
            String identifier = reminderConfig.getIdentifier();
            Set<String> reminders = preferences.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID);
            if (reminders != null)
            {
                for (String existingReminder : reminders)
                {
                    try
                    {
                        // Stored entries take the form identifier:notificationId, and only the
                        // first field is compared. A missing set means nothing is scheduled.
                        String[] existingReminderParts = TextUtils2.split(existingReminder, ":");
                        if (identifier.equals(existingReminderParts[0]))
                        {
                            return true;
                        }
                    }
                    catch (IllegalStateException e)
                    {
                        logger.warn("Failed to parse existing reminder preference");

                    }
                }
            }

            return false;
        }
    }

    /**
     * Reports whether any notification of this reminder fires on the current day. It first
     * collects the reminder's notification ids from identifier:id entries, then looks them up in
     * id:triggerMillis entries. Ids are compared as strings.
     */
    @Override
    public final boolean isSurveyReminderSet(SurveyConfig surveyConfig)
    {
        // retrieve reminders from preferences and check if they match today
        Set<String> scheduledNotifications = preferences.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        Set<String> scheduledReminders = preferences.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID);

        boolean reminderAlreadySet = false;
        List<String> notificationIdList = new ArrayList<String>();

        // get all of the reminder ids for this survey
        String expectedReminderID = surveyConfig.getReminder().getIdentifier();

        for (String notificationString : scheduledReminders)
        {
            try
            {
                if (TextUtils2.split(notificationString, ":")[0].equals(expectedReminderID))
                {
                    notificationIdList.add(TextUtils2.split(notificationString, ":")[1]);
                    logger.debug("NotificationXXX : adding {} to notification list", TextUtils2.split(notificationString, ":")[1]);
                }
            }
            catch (IllegalStateException e)
            {
                // ignore
                logger.debug("failed to parse reminder: {}", e);
            }
        }

        // get current time
        long currentTime = CookieDomainUtil.startOfDay(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("\"yyyy-MM-dd HH:mm:ss Z\"");
        Date resultdate = new Date();
        resultdate.setTime(System.currentTimeMillis());
        logger.warn("Notificationxxx: current time: {}", sdf.format(resultdate));
        resultdate.setTime(currentTime);
        logger.warn("Notificationxxx: current normalized time: {}", sdf.format(resultdate));
        for (String notificationString : scheduledNotifications)
        {
            // parse notification string to check the time
            try
            {
                if (notificationIdList.contains(TextUtils2.split(notificationString, ":")[0]))
                {
                    // get notification time
                    long notificationTime = Long.valueOf(TextUtils2.split(notificationString, ":")[1]);
                    resultdate.setTime(notificationTime);
                    logger.warn("Notificationxxx: notificationTime time: {}", sdf.format(resultdate));
                    resultdate.setTime(CookieDomainUtil.startOfDay(notificationTime));
                    logger.warn("Notificationxxx: notificationTime normalized time: {}", sdf.format(resultdate));
                    // if reminder is for today already set
                    if (CookieDomainUtil.startOfDay(notificationTime) == currentTime)
                    {
                        logger.warn("Notificationxxx: in alertWindow");
                        reminderAlreadySet = true;
                        break;
                    }
                }
            }
            catch (IllegalStateException e)
            {
                // ignore
                logger.debug("Failed to parse notification: {}", e);
            }
        }

        return reminderAlreadySet;
    }

    /**
     * Schedule a survey, reminder or survey reminder based on the provided start
     * time.
     *
     * @param surveyConfig
     *            the survey configuration
     * @param startTime
     *            the start time
     */
    private void scheduleSurveyFrom(SurveyConfig surveyConfig, long startTime)
    {
        // if reminders exist, entire reminder chain should be scheduled
        // and should not duplicate schedule
        final ReminderConfig reminderConfig = surveyConfig.getReminder();
        // Allocation only reads stored ids and writes nothing, so returning early below leaves no
        // ids reserved.
        final List<Integer> notificationIdList = allocateNotificationIds(reminderConfig.getMaxReminders());

        // A stored chain for this reminder identifier blocks all rescheduling, including every
        // repetition.
        if (isReminderSet(reminderConfig))
        {
            logger.warn("Survey: reminders for {} exist.  Do not schedule", surveyConfig.getReminder().getIdentifier());
            return;
        }

        // A non-positive start means none was given. Use startAt when it lies in the future,
        // otherwise now.
        if (startTime <= 0)
        {
            if (reminderConfig.getStartAtMillis() > 0 && reminderConfig.getStartAtMillis() > System.currentTimeMillis())
                startTime = reminderConfig.getStartAtMillis();
            else startTime = System.currentTimeMillis();
        }

        scheduleReminders(reminderConfig, notificationIdList, startTime);

        SurveyConfig.RepeatConfig repeat = surveyConfig.getRepeat();
        if (repeat != null)
        {
            int repeatCount = repeat.getRepeatCount();
            if (repeatCount > 0)
            {
                // The interval is in days: 7 gives 7 * 86400000 = 604800000 ms.
                long repeatInterval = repeat.getInterval() * ONE_DAY;
                for (int i = 1; i <= repeatCount; i++)
                {
                    logger.debug("NotificationXXX: reminder count: {}", i);
                    // Each repetition gets fresh ids. The previous chain's entries are already
                    // stored, so these continue after them, e.g. 200 to 202 and then 203 to 205
                    // for three reminders. A chain that scheduled nothing stores no entries, so
                    // the same ids come back.
                    List<Integer> notificationIdRepeatList = allocateNotificationIds(reminderConfig
                                                                                             .getMaxReminders());

                    // The start is cumulative: repetition i starts at the first start plus i
                    // intervals.
                    startTime += repeatInterval;
                    scheduleReminders(reminderConfig, notificationIdRepeatList, startTime);
                }
            }
        }
    }

    /**
     * Schedule a chain of reminders. If an interval is provided, the reminders
     * are spaced by it. Otherwise the time of day triggers or the random
     * timeframes are used.
     *
     * @param reminderConfig survey or reminder configuration
     * @param startTime      the requested time to be scheduled
     */
    private void scheduleReminders(ReminderConfig reminderConfig, List<Integer> notificationIdList,
                                   long startTime)
    {
        // Callers allocate exactly getMaxReminders() ids, one per reminder in the chain.
        DebugFlags.checkState(notificationIdList.size() == reminderConfig.getMaxReminders());

        long currentTime;
        // This repeats the same fallback scheduleSurveyFrom applies: a positive start is used as
        // given, otherwise startAt if it lies in the future, otherwise now.
        if (startTime > 0)
            currentTime = startTime;
        else if (reminderConfig.getStartAtMillis() > 0 && reminderConfig.getStartAtMillis() > System.currentTimeMillis())
            currentTime = reminderConfig.getStartAtMillis();
        else currentTime = System.currentTimeMillis();

        // This map stays empty when no interval, triggers or timeframes are configured. In that
        // case no alarm is set and no notification entry is stored, but the reminder ids are still
        // saved, so isReminderSet reports true afterwards.
        Map<Integer, Long> notificationSchedule = new HashMap<Integer, Long>();

        // A positive interval takes precedence over time-of-day triggers, which take precedence
        // over random timeframes. Interval reminders start one interval after currentTime, none at
        // it: three ids with a one-hour interval fire at +1 h, +2 h and +3 h.
        if (reminderConfig.getIntervalMillis() > 0)
        {
            for (int i = 0; i < notificationIdList.size(); i++)
            {
                notificationSchedule.put(notificationIdList.get(i),
                                         currentTime + (i + 1) * reminderConfig.getIntervalMillis());
            }
        }
        else if (reminderConfig.getTimeOfDayTriggersMillis() != null && reminderConfig.getTimeOfDayTriggersMillis().length > 0)
            notificationSchedule = buildReminderSchedule(reminderConfig, notificationIdList, currentTime);
        else if (reminderConfig.getTimeframeRandom().length > 0)
            notificationSchedule = buildReminderSchedule(reminderConfig, notificationIdList, startTime);

        // schedule each item on the chain based on the mapping
        for (Map.Entry<Integer, Long> e : notificationSchedule.entrySet())
        {
            // The time passed is an absolute epoch-millisecond value, not a delay.
            scheduleAlarm(e.getKey(),
                          e.getValue(),
                          reminderConfig.getNotification(),
                          reminderConfig.isNotificationDriven());
            logger.warn("Trial: alarm scheduled for id: {} when: {}, currentTime: {} notificationDriven: {}", e.getKey(), e
                    .getValue(), System.currentTimeMillis(), reminderConfig.isNotificationDriven());
        }

        // save the notification info for use when the alarm triggers
        saveNotificationSchedule(notificationSchedule);

        // save the configuration file and schedule id to avoid duplicate
        // schedule
        saveReminderIds(reminderConfig, notificationIdList);
    }

    /**
     * Using the notification ids and the time of day triggers, build a schedule
     * mapping of notification ids to time triggers. Each time of day trigger
     * represents the amount of time past the start of the day.
     *
     * @param reminderConfig      survey configuration for reminders
     * @param notificationIdList notification ids to schedule
     * @param currentTime        the currentTime
     * @return the mapping of notification ids to trigger times
     */
    private Map<Integer, Long> buildReminderSchedule(ReminderConfig reminderConfig,
                                                     List<Integer> notificationIdList, Long currentTime)
    {
        // Both callers reach here only with a non-empty trigger or timeframe array, so triggers is
        // at least 1 and the division below is never by zero.
        int triggers = 0;
        if (reminderConfig.getTimeOfDayTriggersMillis() != null && reminderConfig.getTimeOfDayTriggersMillis().length > 0)
            triggers = reminderConfig.getTimeOfDayTriggersMillis().length;
        else triggers = reminderConfig.getTimeframeRandom().length;
        Map<Integer, Long> notificationSchedule = new HashMap<Integer, Long>();

        // collect the scheduled triggers
        long targetTrigger;
        long scheduledOffset = 0;

        boolean overrideSchedules = preferences.getBoolean(PreferenceKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES);

        for (int i = 0; i < notificationIdList.size(); i++)

        {
            targetTrigger = 0;
            scheduledOffset = 0;
            if (overrideSchedules)
            {
                // Override ignores the configuration and fires reminders one minute apart,
                // starting two minutes from now (+2, +3 and +4 minutes for three ids).
                // scheduledOffset stays 0, so startOfDay(0) is what gets added below.
                targetTrigger = CookieDomainUtil.now() + (i + 2) * ONE_MINUTE;
                logger.warn("Survey: override trigger time: {}, offset: {}", targetTrigger, scheduledOffset);
            }
            else
            {
                // Successive ids are spread across the day by the number of triggers, and i %
                // triggers cycles through the triggers. With two triggers, the slots are start,
                // start + 12 h and start + 24 h, using triggers 0, 1 and 0.
                scheduledOffset = currentTime + (i) * ONE_DAY / triggers;

                if (reminderConfig.getTimeOfDayTriggersMillis() != null && reminderConfig.getTimeOfDayTriggersMillis().length > 0)

                {
                    targetTrigger = reminderConfig.getTimeOfDayTriggersMillis()[i % triggers];
                }
                else if (reminderConfig.getTimeframeRandom().length > 0)

                {
                    targetTrigger = reminderConfig.getRandomTime(i % triggers);
                    logger.debug("Notificationxxx: Survey: random trigger time: {} scheduledOffset: {}", targetTrigger, scheduledOffset);
                }
            }

            // A trigger is an offset past startOfDay(scheduledOffset). Adding it to that day
            // boundary gives the absolute trigger time.
            long targetTime = targetTrigger + CookieDomainUtil.startOfDay(scheduledOffset);

            // A result earlier than its slot moves to the next day, so no reminder fires before
            // its slot. For example, a slot at 10:00 with a 09:00 trigger gives 09:00 the
            // following day.
            if (targetTime < scheduledOffset)
            {
                targetTime += ONE_DAY;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("\"yyyy-MM-dd HH:mm:ss Z\"");
            Date resultdate = new Date();
            resultdate.setTime(System.currentTimeMillis());
            resultdate.setTime(targetTime);
            logger.debug("Notificationxxx: targetTime: {}", sdf.format(resultdate));
            notificationSchedule.put(notificationIdList.get(i), targetTime);
        }

        logger.warn("Survey: number of schedule: {} ", notificationSchedule.size());

        return notificationSchedule;
    }

    /**
     * Allocate a set of notification ids based on the maximum reminders number
     * allowed.
     *
     * @param numberToAllocate the number to allocate
     * @return the list of allocated notification ids
     */
    private List<Integer> allocateNotificationIds(int numberToAllocate)
    {
        // Returns numberToAllocate consecutive ids starting above the highest stored id and never
        // below 200. Stored ids 200, 201 and 205 give 206 and 207 for two. Nothing is reserved
        // until saveNotificationSchedule stores the ids, and a count of zero or less gives an
        // empty list.
        List<Integer> notificationIds = new ArrayList<Integer>();

        int minNotificationIndex = NOTIFICATION_INDEX_START;
        for (int i : getScheduledNotificationIds())
        {
            if (i >= minNotificationIndex)
            {
                minNotificationIndex = i + 1;
            }
        }

        for (int i = 0; i < numberToAllocate; i++)
        {
            notificationIds.add(minNotificationIndex + i);
        }

        return notificationIds;
    }

    private List<Integer> getScheduledNotificationIds()
    {
        List<Integer> notificationIds = new ArrayList<Integer>();

        Set<String> reminderNotificationIds = preferences.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        if (reminderNotificationIds != null)
        {
            for (String reminderNotificationId : reminderNotificationIds)
            {
                try
                {
                    // Reads the id part of id:triggerMillis entries. Entries without exactly two
                    // fields are skipped.
                    String[] reminderNotificationIdParts = TextUtils2.split(reminderNotificationId, ":");
                    if (reminderNotificationIdParts.length == 2)
                    {
                        try
                        {
                            notificationIds.add(Integer.valueOf(reminderNotificationIdParts[0]));
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric id is turned into IllegalStateException so the same
                            // handler skips it.
                            throw new IllegalStateException();
                        }
                    }
                }
                catch (IllegalStateException e)
                {
                    logger.debug("Failed to parse existing notification id: {}", e);
                }
            }
        }

        return notificationIds;
    }

    /**
     * Save the given notification schedule
     *
     * @param notificationSchedule
     */
    private void saveNotificationSchedule(Map<Integer, Long> notificationSchedule)
    {
        // store the scheduled notification time based on the notification id
        Set<String> existingNotificationMap = preferences.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        // Builds a new set from the stored entries plus the new id:triggerMillis entries and
        // writes it back, rather than changing the stored set in place. These entries drive later
        // id allocation and isSurveyReminderSet.
        Set<String> notificationList = new HashSet<String>(existingNotificationMap.size() + notificationSchedule.size());

        notificationList.addAll(existingNotificationMap);
        for (Map.Entry<Integer, Long> entry : notificationSchedule.entrySet())
        {
            Integer key = entry.getKey();
            Long value = entry.getValue();
            notificationList.add(String.format(key + ":" + value));
        }

        preferences.putStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, notificationList);
    }

    protected final void saveReminderIds(ReminderConfig reminderConfig, List<Integer> notificationIdList)
    {
        // store the scheduled reminders with the ids to avoid double scheduling
        for (int notificationId : notificationIdList)
        {
            // Entries take the form identifier:notificationId, which isReminderSet and
            // isSurveyReminderSet parse.
            String reminderId = String.format(reminderConfig.getIdentifier() + ":" + notificationId);

            preferences.addStringToSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID, reminderId);
        }
    }

    /**
     * Schedule a particular reminder or survey.
     *
     * @param id next alarm id
     * @param delayInMillis time in millis at which the alarm triggers
     */
    protected abstract void scheduleAlarm(int id, long delayInMillis, NotificationConfig notificationConfig, boolean
            isNotificationDriven);

    /**
     * Cancel a particular reminder.
     *
     * @param id
     *            next alarm id
     */
    protected abstract void cancelAlarm(int id, NotificationConfig notificationConfig, boolean isNotificationDriven);

    /**
     * Retrieve the "reference time" for calculating when the install reminder starts.
     *
     * @return reference time associated with the install
     */
    protected abstract long getInstallTime();
}
