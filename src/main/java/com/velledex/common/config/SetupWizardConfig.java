package com.velledex.common.config;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The setup wizard's steps by key, in the order the yml lists them.
 */
public class SetupWizardConfig implements MoboConfigBase
{
  private static final long serialVersionUID = 1L;

  private Map<String, SetupStepConfig> steps = new LinkedHashMap<String, SetupStepConfig>();
  private boolean optInRequired = false;
  private boolean shouldUploadProblemReportOnWizardCompletion = false;

  public Map<String, SetupStepConfig> getSteps()
  {
    return steps;
  }

  public SetupStepConfig getStep(int index)
  {
    return new ArrayList<SetupStepConfig>(steps.values()).get(index);
  }

  public String getKey(int index)
  {
    return new ArrayList<String>(steps.keySet()).get(index);
  }

  public boolean isOptInRequired()
  {
    return optInRequired;
  }

  public boolean getShouldUploadProblemReportOnWizardCompletion()
  {
    return shouldUploadProblemReportOnWizardCompletion;
  }

  /**
   * Completed when every step but PROMPT_VPN, which is never recorded, is in the completed set.
   */
  public boolean isWizardCompleted(SettingsStore settings)
  {
    Set<String> completed = settings.getStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED);
    for (Map.Entry<String, SetupStepConfig> step : steps.entrySet())
    {
      if (step.getValue().getStepAction() != SetupStepConfig.SetupWizardStepAction.PROMPT_VPN
          && !completed.contains(step.getKey()))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public void validate() throws IllegalArgumentException
  {
    for (SetupStepConfig step : steps.values())
    {
      step.validate();
    }
  }
}
