package com.velledex.core;

/**
 * Posted on the EventBus when a stored setting changes: its key and the value it now reads as
 * (the key's default once the stored value is removed).
 */
public class PreferenceChange {
  public final String key;
  public final Object value;

  public PreferenceChange(String key, Object value)
  {
    this.key = key;
    this.value = value;
  }
}
