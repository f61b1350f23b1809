package com.velledex.support;

/**
 * Decides whether a value may be stored under a key.
 */
public interface ValidatingPreferenceStore {

  boolean isValid(String key, Object value);
}
