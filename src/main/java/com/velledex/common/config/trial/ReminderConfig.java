package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.NotificationConfig;

import java.util.Random;

/**
 * When a survey's reminders fire: every intervalMillis, at fixed times of day, or at a random time
 * within each timeframe ({start, end} in milliseconds of the day).
 */
public class ReminderConfig implements MoboConfigBase {
  private static final long serialVersionUID = 1L;
  private static final Random RANDOM = new Random();

  private boolean enabled = false;
  private String identifier;
  private int maxReminders = 0;
  private long startAtMillis = 0;
  private long intervalMillis = 0;
  private long[] timeOfDayTriggersMillis = {};
  private long[][] timeframeRandom = {};
  private boolean alertDriven = false;
  private boolean notificationDriven = true;
  private NotificationConfig notification = new NotificationConfig();

  public boolean isEnabled() {
    return enabled;
  }

  public String getIdentifier() {
    return identifier;
  }

  public int getMaxReminders() {
    return maxReminders;
  }

  public long getStartAtMillis() {
    return startAtMillis;
  }

  public long getIntervalMillis() {
    return intervalMillis;
  }

  public long[] getTimeOfDayTriggersMillis() {
    return timeOfDayTriggersMillis;
  }

  public long[][] getTimeframeRandom() {
    return timeframeRandom;
  }

  public long getRandomTime(int index) {
    long[] frame = timeframeRandom[index];
    return frame[0] + (long) (RANDOM.nextDouble() * (frame[1] - frame[0]));
  }

  public boolean isAlertDriven() {
    return alertDriven;
  }

  public boolean isNotificationDriven() {
    return notificationDriven;
  }

  public NotificationConfig getNotification() {
    return notification;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    if (enabled && (identifier == null || identifier.isEmpty())) {
      throw new IllegalArgumentException("Reminder without an identifier");
    }
    for (long[] frame : timeframeRandom) {
      if (frame.length != 2 || frame[1] < frame[0]) {
        throw new IllegalArgumentException("A random timeframe needs a start and a later end");
      }
    }
  }
}
