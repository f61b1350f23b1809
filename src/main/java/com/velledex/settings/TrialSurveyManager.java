/*
 * Manages trial-phase surveys and reminders. It reads phases from the global trial configuration,
 * keeps the names of completed surveys in settings, and drives a ReminderScheduler. Lookups filter
 * phases by start time and completion to choose the current phase, the survey to show, and the
 * single next reminder to schedule. Marking a survey complete stores the phase name, schedules the
 * survey's own reminder, optionally sends a feedback report, and then re-plans the next reminder.
 * When the trial is disabled, the phase array is null and every lookup gives null or does nothing.
 */
package com.velledex.settings;

import com.velledex.cache.PrHelper;
import com.velledex.cache.PrSender;
import com.velledex.managementconsole.OdbOverride;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class TrialSurveyManager {
    /**
     * Static and set only by the constructor, so the static matchesCompletionUrl needs at least
     * one instance to have been built first.
     */
    protected static Logger logger;
    final ReminderScheduler scheduler;
    private final ObjectStoreManager reporter;
    SettingsStore settings = null;
    private final PrHelper context;
    private OdbOverride notifier;

    public TrialSurveyManager(SettingsStore appSettings, ReminderScheduler reminderScheduler, ObjectStoreManager feedBackReporter, PrHelper prContext) {
        if (logger == null)
            logger = LoggerProvider.INSTANCE.getLogger(TrialSurveyManager.class.getSimpleName());
        settings = appSettings;
        scheduler = reminderScheduler;
        reporter = feedBackReporter;
        context = prContext;
    }

    /**
     * Matches ignore case and do not stop early, so with duplicate names the last phase wins.
     * Gives null when nothing matches or the trial is disabled.
     */
    public final TrialPhaseConfig findPhaseByName(String name) {
        TrialPhaseConfig[] trialPhases = getPhases2();
        TrialPhaseConfig selectedPhase = null;
        if (trialPhases != null) {
            for (TrialPhaseConfig config : trialPhases) {
                if (config.getName().equalsIgnoreCase(name))
                    selectedPhase = config;
            }
        }
        return selectedPhase;
    }

    /**
     * -1 means no AOID is stored. The AOID is appended as-is, so a url ending in "id=" with AOID
     * 42 gives "id=42".
     */
    public final String createSurveyUrl(String url) throws AgentNotFoundException {
        if (url == null) {
            logger.error("Survey: cannot create survey url from null input url.");
            throw new AgentNotFoundException("Survey: cannot create survey url from null input url.");
        }

        Long aoid = settings.getLong(PreferenceKey.AOID);
        if (aoid == -1) {
            String msg = "Survey: cannot create survey url because aoid=" + aoid;
            logger.error(msg);
            throw new AgentNotFoundException(msg);
        }
        String surveyUrl = url + aoid;
        logger.warn("Survey: url: {}, aoid: {}", url, aoid);

        return surveyUrl;
    }

    /**
     * A phase with an empty survey URL counts as already completed.
     */
    public final boolean isSurveyCompleted(TrialPhaseConfig phase) {
        if (phase.getSurvey().getUrl().isEmpty())
            return true;
        return settings.getStringSet(PreferenceKey.SURVEY_COMPLETED).contains(phase.getName());
    }

    /**
     * The name is added only after the earlier steps, and scheduleNextSurveyReminder runs last, so
     * this phase is already seen as completed when the next reminder is picked.
     */
    public final void markSurveyCompleted(TrialPhaseConfig phaseConfig) {
        Set<String> complete = settings.getStringSet(PreferenceKey.SURVEY_COMPLETED);
        scheduler.scheduleReminder(phaseConfig.getSurvey().getReminder());
        if (phaseConfig.getSurvey().isSendPROnCompletion())
            sendFeedbackReport(phaseConfig.getSurvey().getPrDescription());
        if (!complete.contains(phaseConfig.getName())) {
            // The updated set is written back as a new HashSet with the name added.
            Set<String> completed = new HashSet<String>();
            completed.addAll(settings.getStringSet(PreferenceKey.SURVEY_COMPLETED));
            completed.add(phaseConfig.getName());
            settings.putStringSet(PreferenceKey.SURVEY_COMPLETED, completed);
        }
        scheduleNextSurveyReminder();
    }

    /**
     * Plain substring test: any loading URL containing the completion URL counts as done.
     */
    public static boolean matchesCompletionUrl(TrialPhaseConfig config, String loadingUrl) {
        if (loadingUrl.contains(config.getSurvey().getCompletionUrl())) {
            logger.warn("survey: complete {}", loadingUrl);
            return true;
        }
        return false;
    }

    /**
     * Picks the earliest-started phase that has a survey URL, has started, and is not completed.
     * For example, with now=200 and phases A(100) and B(50), B is chosen. A notification-driven
     * survey is chosen only when showSurvey is true; otherwise a later eligible phase may win
     * instead.
     */
    public final TrialPhaseConfig getSurveyToShow(boolean showSurvey) {
        logger.warn("Survey: getSurvey request with showSurvey: {}", showSurvey);
        TrialPhaseConfig[] trialPhases = getPhases2();
        TrialPhaseConfig selectedPhase = null;
        if (trialPhases != null) {
            long now = System.currentTimeMillis();
            for (TrialPhaseConfig config : trialPhases) {
                if (config.getSurvey().getUrl().isEmpty())
                    continue;
                // Strict: a phase starting exactly now is not yet eligible.
                if (!(now > config.getStartAtMillis()))
                    continue;
                if (isSurveyCompleted(config))
                    continue;
                if (selectedPhase == null || (config.getStartAtMillis() < selectedPhase.getStartAtMillis())) {
                    if (!config.getSurvey().getReminder().isNotificationDriven() || showSurvey) {
                        selectedPhase = config;
                        logger.warn("Survey: getSurvey request returning: {}", selectedPhase);
                    }
                }
            }
        }

        return selectedPhase;
    }

    /**
     * An end time of 0 means the trial never expires. A disabled trial also never counts as
     * expired.
     */
    public static boolean isTrialExpired() {
        if (!getTrialConfig().isEnabled())
            return false;
        if (getTrialConfig().getEndAtMillis() == 0)
            return false;
        if (System.currentTimeMillis() > getTrialConfig().getEndAtMillis())
            return true;
        return false;
    }

    /**
     * The latest phase that has already started. With equal start times, the first in the array
     * stays chosen. Null if none has started.
     */
    public final TrialPhaseConfig getCurrentPhase() {
        TrialPhaseConfig[] trialPhases = getPhases2();
        TrialPhaseConfig selectedPhase = null;
        if (trialPhases != null) {
            long now = System.currentTimeMillis();
            for (TrialPhaseConfig config : trialPhases) {
                if (!(now > config.getStartAtMillis()))
                    continue;
                if (selectedPhase == null || (config.getStartAtMillis() > selectedPhase.getStartAtMillis())) {
                    selectedPhase = config;
                }
            }
        }

        return selectedPhase;
    }

    /**
     * Read fresh from the global instance on every call, so results follow the latest installed
     * config.
     */
    public static TrialConfig getTrialConfig() {
        return MoboConfigInstance.get().getGlobal().getTrial();
    }

    public static boolean isTrialEnabled() {
        return getTrialConfig().isEnabled();
    }

    /**
     * Only logs the phase counts. The rescheduling reads MoboConfigInstance rather than the config
     * passed in, so it reflects whichever config is installed globally when it runs.
     */
    public final void onConfigUpdated(MoboConfig config) {
        logger.warn("Trial: config update detected");
        TrialPhaseConfig[] newPhases = config.getGlobal().getTrial().getPhases();
        TrialPhaseConfig[] oldPhases = MoboConfigInstance.get().getGlobal().getTrial().getPhases();
        logger.warn("Trial: previous trial phase count: {} current: {}", newPhases.length, oldPhases.length);
        scheduleNextSurveyReminder();
    }

    /**
     * Three passes. First, find an uncompleted phase with a positive install delay. Failing that,
     * check whether such a reminder is already set. If either holds, schedule an install reminder
     * for the first phase with a positive delay (completed or not) and stop.
     */
    public final void scheduleInstallReminders() {
        TrialPhaseConfig[] trialPhases = getPhases2();
        if (trialPhases != null) {
            boolean hasInstallReminder = false;
            String url = "";
            for (TrialPhaseConfig config : trialPhases) {
                if (!isSurveyCompleted(config) && config.getSurvey() != null && config.getSurvey().getDelayFromInstall() > 0) {
                    hasInstallReminder = true;
                    url = config.getSurvey().getUrl();
                    break;
                }
            }
            if (hasInstallReminder) {
                logger.warn("Survey: has install/upgrade reminder for survey: {}", url);
            }
            boolean isInstallReminderSet = false;
            if (!hasInstallReminder) {
                // Check if an install reminder has been set previously
                for (TrialPhaseConfig config : trialPhases) {
                    if (config.getSurvey().getDelayFromInstall() > 0 && scheduler.isReminderSet(config.getSurvey().getReminder())) {
                        logger.warn("Survey: reminder already set for:  {}", config.getSurvey().getReminder().getIdentifier());
                        isInstallReminderSet = true;
                        break;
                    }
                }
                if (isInstallReminderSet) {
                    logger.warn("Survey: install/upgrade reminder already set: {}", url);
                }
            }
            if (hasInstallReminder || isInstallReminderSet) {
                for (TrialPhaseConfig config : trialPhases) {
                    if (config.getSurvey() != null && config.getSurvey().getDelayFromInstall() > 0) {
                        scheduler.scheduleInstallReminder(config);
                        return;
                    }
                }
            }
        }
    }

    public final void sendFeedbackReport(String prDescription) {
        logger.warn("Trial: sendPR with desc: {}", prDescription);
        PrSender.sendReport(prDescription, settings, reporter, context, notifier);
    }

    /**
     * Only enabled, alert-driven reminders on uncompleted surveys are reported. The answer comes
     * from the scheduler's own record.
     */
    public final boolean isReminderPending(TrialPhaseConfig phaseConfig) {
        if (isSurveyCompleted(phaseConfig))
            return false;
        SurveyConfig surveyConfig = phaseConfig.getSurvey();
        if (surveyConfig != null) {
            ReminderConfig reminderConfig = surveyConfig.getReminder();
            if (reminderConfig != null && reminderConfig.isEnabled() && reminderConfig.isAlertDriven()) {
                return scheduler.isSurveyReminderSet(surveyConfig);
            }
        }
        return false;
    }

    /**
     * Schedules at most one survey reminder: the earliest-starting uncompleted phase with an
     * enabled reminder. With equal start times, the first phase is kept.
     */
    private void scheduleNextSurveyReminder() {
        TrialPhaseConfig[] trialPhases = getPhases2();
        if (trialPhases != null) {
            TrialPhaseConfig earliestTrialPhase = null;
            // Find the earliest non-completed survey event
            for (TrialPhaseConfig config : trialPhases) {
                if (isSurveyCompleted(config))
                    continue;
                ReminderConfig reminderConfig = config.getSurvey().getReminder();
                if (reminderConfig != null && reminderConfig.isEnabled()) {
                    if (earliestTrialPhase == null || (earliestTrialPhase.getStartAtMillis() > config.getStartAtMillis())) {
                        earliestTrialPhase = config;
                    }
                }
            }

            if (earliestTrialPhase != null) {
                logger.warn("will attempt to schedule survey reminders for phase=" + earliestTrialPhase.getName());
                scheduler.scheduleSurveyReminder(earliestTrialPhase.getSurvey());
            } else {
                logger.warn("no survey reminders to schedule.");
            }
        }
    }

    /**
     * Null while the trial is disabled, so every caller null-checks before looping.
     */
    private static TrialPhaseConfig[] getPhases2() {
        if (getTrialConfig().isEnabled()) {
            return getTrialConfig().getPhases();
        }
        return null;
    }
}
