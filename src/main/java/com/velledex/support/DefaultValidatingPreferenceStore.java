package com.velledex.support;

import java.util.Set;

/**
 * Accepts a value only when it has the type of the key's default, so a setting is never stored
 * under a type that its readers do not expect. A key without a default accepts any non-null value.
 */
public class DefaultValidatingPreferenceStore implements ValidatingPreferenceStore {
  private final MobolizePreferenceDefaults defaults;

  public DefaultValidatingPreferenceStore(MobolizePreferenceDefaults defaults)
  {
    this.defaults = defaults;
  }

  @Override
  public boolean isValid(String key, Object value)
  {
    if (value == null) {
      return false;
    }
    Object defaultValue = defaults.get(key);
    if (defaultValue == null) {
      return true;
    }
    if (defaultValue instanceof Set) {
      return value instanceof Set;
    }
    return defaultValue.getClass() == value.getClass();
  }
}
