/*
 * Walks a configured list of setup steps in index order, skipping those already satisfied and
 * returning the first that still needs the user. getNextStep checks readiness through the abstract
 * Ready hooks or through recorded completions, and moves currentStep forward. performStep then
 * runs the prompt for that step, so callers are expected to pass the step getNextStep returned.
 * Completed step keys are kept as a string set in SettingsStore, which both methods read or write.
 */
package com.velledex.common;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupStepConfig.SetupWizardStepAction;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public abstract class SetupWizard {
	protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(SetupWizard.class.getSimpleName());
	protected final SetupWizardConfig config;
	protected int currentStep;
	protected SettingsStore settings;
	protected final Map<String, SetupStepConfig> steps;

	protected abstract boolean isCellularReady();

	protected abstract boolean isVpnReady();

	protected abstract boolean isWifiReady();

	protected abstract void optimizeCellular(Callback<Boolean> callback);

	protected abstract void promptVpn(Callback<Boolean> callback);

	protected abstract void promptWifi(Callback<Boolean> callback);

	protected SetupWizard(SetupWizardConfig config, SettingsStore settings) {
		this.config = config;
		this.steps = config.getSteps();
		this.settings = settings;
		this.currentStep = 0;
		logger.warn("SetupWizard: first step: {}", Integer.valueOf(this.currentStep));
	}

	public final SetupStepConfig getNextStep() {
		// Loops until a step is not yet satisfied. For example, with three steps where VPN at
		// index 0 is ready and Wi-Fi at index 1 is not, currentStep ends at 1 and step 1 is
		// returned. If every step passes, null is returned.
		while (this.currentStep <= this.steps.size() - 1) {
			SetupStepConfig step = this.config.getStep(this.currentStep);
			boolean advanceForward = false;
			String stepActionKey = this.config.getKey(this.currentStep);
			switch (step.getStepAction()) {
				case PROMPT_VPN:
					advanceForward = isVpnReady();
					break;
				case PROMPT_WIFI:
					if (isWifiReady()) {
						// Only the Wi-Fi branch records its key here; VPN and cellular readiness
						// are checked again on each call.
						this.settings.addToStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED, stepActionKey);
						advanceForward = true;
						break;
					}
					break;
				case OPTIMIZE_CELLULAR:
					advanceForward = isCellularReady();
					break;
				case NO_ACTION:
					Set<String> completedSteps = this.settings.getStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED);
					// NO_ACTION steps have no live check, so they pass only once performStep has
					// stored their key.
					if (!completedSteps.isEmpty() && completedSteps.contains(stepActionKey)) {
						advanceForward = true;
						break;
					}
					break;
				case COLLECT_USER_INFO:
					advanceForward = hasUserInfo(this.settings);
					break;
			}
			// An action with no case above also leaves advanceForward false, so that step is
			// returned.
			if (!advanceForward) {
				return step;
			}
			advance();
		}
		return null;
	}

	public final SetupStepConfig getVpnStep() {
		// Returns the first PROMPT_VPN step in the map's iteration order, and throws if the config
		// has none.
		for (SetupStepConfig stepConfig : this.config.getSteps().values()) {
			if (SetupWizardStepAction.PROMPT_VPN.equals(stepConfig.getStepAction())) {
				return stepConfig;
			}
		}
		throw new IllegalStateException("Unable to retrieve PROMPT_VPN SetupStepConfig");
	}

	public final void performStep(SetupStepConfig step, Callback<Boolean> callback) {
		if (!SetupWizardStepAction.PROMPT_VPN.equals(step.getStepAction())) {
			// The key comes from currentStep, not from step, so the right key is recorded only
			// when step is the current one. VPN steps are not recorded and rely on isVpnReady.
			this.settings.addToStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED, this.config.getKey(this.currentStep));
		}
		switch (step.getStepAction()) {
			case PROMPT_VPN:
				promptVpn(callback);
				return;
			case PROMPT_WIFI:
				promptWifi(callback);
				return;
			case OPTIMIZE_CELLULAR:
				optimizeCellular(callback);
				return;
			case NO_ACTION:
				// Only NO_ACTION advances here and calls back synchronously; the prompt actions
				// leave advancing to the readiness check in the next getNextStep call.
				advance();
				callback.callback(Boolean.valueOf(true));
				return;
			default:
				return;
		}
	}

	public final boolean isCompleted() {
		return this.config.isWizardCompleted(this.settings);
	}

	protected void advance() {
		this.currentStep++;
	}

	public final void onWizardCompleted() {
		boolean shouldUploadProblemReport = this.config.getShouldUploadProblemReportOnWizardCompletion();
		logger.info("onWizardCompleted shouldUploadProblemReportOnWizardCompletion={}", Boolean.valueOf(shouldUploadProblemReport));
		if (shouldUploadProblemReport) {
			// The flag is only ever set to true here, never cleared.
			this.settings.putBoolean(PreferenceKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, true);
		}
	}

	private static boolean hasUserInfo(SettingsStore settings) {
		// User info counts as present only when both the email and the full name are non-null and
		// non-empty.
		String email = settings.getString(PreferenceKey.USERS_EMAIL);
		if (email == null || email.length() <= 0) {
			return false;
		}
		String name = settings.getString(PreferenceKey.USERS_FULL_NAME);
		if (name == null || name.length() <= 0) {
			return false;
		}
		return true;
	}

	public static boolean isUserInfoRequired(SettingsStore settings) {
		boolean stepActionPresent = false;
		boolean userInfoFound = false;
		SetupWizardConfig stepConfig = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
		SetupWizardStepAction action = SetupWizardStepAction.COLLECT_USER_INFO;
		if (stepConfig == null) {
			return false;
		}
		Map<String, SetupStepConfig> steps = stepConfig.getSteps();
		if (steps == null) {
			return false;
		}
		Iterator<Map.Entry<String, SetupStepConfig>> it = steps.entrySet().iterator();
		while (true) {
			if (!it.hasNext()) {
				break;
			} else if (it.next().getValue().getStepAction() == action) {
				stepActionPresent = true;
				break;
			}
		}
		if (!stepActionPresent) {
			return false;
		}
		if (!hasUserInfo(settings)) {
			// userInfoFound becomes true when the email or full name is missing, so the result
			// means user info still has to be collected.
			userInfoFound = true;
		}
		return userInfoFound;
	}
}
