package com.velledex.settings;

import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

/**
 * Contract for setting, clearing and querying user reminders for trial phases and surveys.
 * TrialSurveyManager drives it by calling it to set or query reminders from the trial
 * configuration.
 */
public interface ReminderScheduler {
    public void scheduleReminder(ReminderConfig reminder);

    public void scheduleSurveyReminder(SurveyConfig reminder);

    public void scheduleInstallReminder(TrialPhaseConfig phase);

    void clearReminders();

    public boolean isReminderSet(ReminderConfig reminder);

    public boolean isSurveyReminderSet(SurveyConfig reminder);

}
