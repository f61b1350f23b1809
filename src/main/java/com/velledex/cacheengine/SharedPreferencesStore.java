package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.support.APISharedPreferencesStore;

import java.util.Map;

/**
 * The raw store: the values as they stand in the Android SharedPreferences, with no defaults.
 */
public class SharedPreferencesStore implements APISharedPreferencesStore {
  private final SharedPreferences preferences;

  public SharedPreferencesStore(SharedPreferences preferences)
  {
    this.preferences = preferences;
  }

  @Override
  public boolean contains(String key)
  {
    return preferences.contains(key);
  }

  @Override
  public Object get(String key)
  {
    return preferences.getAll().get(key);
  }

  @Override
  public Map<String, ?> getAll()
  {
    return preferences.getAll();
  }

  @Override
  public SharedPreferences.Editor edit()
  {
    return preferences.edit();
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    preferences.registerOnSharedPreferenceChangeListener(listener);
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    preferences.unregisterOnSharedPreferenceChangeListener(listener);
  }
}
