package com.velledex.settings;

/**
 * The stored settings read by key name; a key that holds nothing is not contained.
 */
public interface PreferenceBinder {
    boolean contains(String key);

    Object get(String key);
}
