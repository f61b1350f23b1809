package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

/**
 * A survey at url, done when a page under completionUrl loads, and its reminders, repeated
 * repeatCount times every interval days.
 */
public class SurveyConfig implements MoboConfigBase {
  private static final long serialVersionUID = 1L;

  private String url = "";
  private String completionUrl = "";
  private boolean sendPROnCompletion = false;
  private String prDescription = "";
  private ReminderConfig reminder;
  private RepeatConfig repeat;
  /** Milliseconds after install at which reminders start; 0 or less means none. */
  private long delayFromInstall = 0;

  public static class RepeatConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int repeatCount = 0;
    /** In days. */
    private int interval = 0;

    public int getRepeatCount() {
      return repeatCount;
    }

    public int getInterval() {
      return interval;
    }
  }

  public String getUrl() {
    return url;
  }

  public String getCompletionUrl() {
    return completionUrl;
  }

  public boolean isSendPROnCompletion() {
    return sendPROnCompletion;
  }

  public String getPrDescription() {
    return prDescription;
  }

  public long getDelayFromInstall() {
    return delayFromInstall;
  }

  public ReminderConfig getReminder() {
    return reminder;
  }

  public RepeatConfig getRepeat() {
    return repeat;
  }

  /**
   * Returns the install time plus delayFromInstall, or 0 when no delay is configured.
   */
  public long getInstallOffset(long installTime) {
    return delayFromInstall > 0 ? installTime + delayFromInstall : 0;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    if (reminder != null) {
      reminder.validate();
    }
  }
}
