package com.velledex.support;

import android.content.SharedPreferences;

import com.velledex.settings.PreferenceBinder;

import java.util.Map;

/**
 * Key-value store of the app's settings, read by key name. Values are the types that
 * SharedPreferences holds (Boolean, Integer, Long, Float, String, Set of String); a key that
 * holds nothing reads as null.
 */
public interface APISharedPreferencesStore extends PreferenceBinder {

  Map<String, ?> getAll();

  SharedPreferences.Editor edit();

  void registerOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener listener);

  void unregisterOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener listener);
}
