package com.velledex.settings;

import android.content.SharedPreferences;

/**
 * The app's SharedPreferences read by key name with the caller's default. A number or flag that a
 * preference screen stored as text is read from that text.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean get(String key, boolean defaultValue) {
        Object value = preferences.getAll().get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }

    public int get(String key, int defaultValue) {
        Object value = preferences.getAll().get(key);
        return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }

    public String get(String key, String defaultValue) {
        Object value = preferences.getAll().get(key);
        return value == null ? defaultValue : value.toString();
    }

    public void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
