package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

/**
 * A trial is a series of survey phases. While disabled it has no phases and never expires; an end
 * time of 0 means no end.
 */
public class TrialConfig implements MoboConfigBase {
  private static final long serialVersionUID = 1L;

  private boolean enabled = false;
  private long endAtMillis = 0;
  private String endDisplayText = "";
  private TrialPhaseConfig[] phases = {};

  public boolean isEnabled() {
    return enabled;
  }

  public long getEndAtMillis() {
    return endAtMillis;
  }

  public String getEndDisplayText() {
    return endDisplayText;
  }

  public TrialPhaseConfig[] getPhases() {
    return phases;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    for (TrialPhaseConfig phase : phases) {
      phase.validate();
    }
  }
}
