package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

/**
 * One phase of a trial, starting at startAtMillis, with the survey that it offers.
 */
public class TrialPhaseConfig implements MoboConfigBase {
  private static final long serialVersionUID = 1L;

  private String name;
  private long startAtMillis = 0;
  private String descriptionText = "";
  private String footerText = "";
  private SurveyConfig survey;

  public String getName() {
    return name;
  }

  public long getStartAtMillis() {
    return startAtMillis;
  }

  public String getDescriptionText() {
    return descriptionText;
  }

  public String getFooterText() {
    return footerText;
  }

  public SurveyConfig getSurvey() {
    return survey;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("Trial phase without a name");
    }
    if (survey != null) {
      survey.validate();
    }
  }
}
