package com.velledex.settings;

/** The kind of a reminder event handed to a DataListener. No caller names a constant yet. */
public enum ReminderType {
}
