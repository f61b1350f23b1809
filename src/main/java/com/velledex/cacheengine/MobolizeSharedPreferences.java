package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.support.MobolizeSharedPreferencesStore;

import java.util.Map;
import java.util.Set;

/**
 * The app's SharedPreferences: reads go through the store, so a key that was never written reads
 * as its default from PreferenceKey; writes and change listeners go to the raw preferences.
 */
public class MobolizeSharedPreferences implements SharedPreferences {
  private final MobolizeSharedPreferencesStore store;

  public MobolizeSharedPreferences(MobolizeSharedPreferencesStore store)
  {
    this.store = store;
  }

  @Override
  public Map<String, ?> getAll()
  {
    return store.getAll();
  }

  @Override
  public String getString(String key, String defValue)
  {
    Object value = store.get(key);
    return value != null ? (String) value : defValue;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Set<String> getStringSet(String key, Set<String> defValues)
  {
    Object value = store.get(key);
    return value != null ? (Set<String>) value : defValues;
  }

  @Override
  public int getInt(String key, int defValue)
  {
    Object value = store.get(key);
    return value != null ? (Integer) value : defValue;
  }

  @Override
  public long getLong(String key, long defValue)
  {
    Object value = store.get(key);
    return value != null ? (Long) value : defValue;
  }

  @Override
  public float getFloat(String key, float defValue)
  {
    Object value = store.get(key);
    return value != null ? (Float) value : defValue;
  }

  @Override
  public boolean getBoolean(String key, boolean defValue)
  {
    Object value = store.get(key);
    return value != null ? (Boolean) value : defValue;
  }

  @Override
  public boolean contains(String key)
  {
    return store.contains(key);
  }

  @Override
  public Editor edit()
  {
    return store.edit();
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(
      OnSharedPreferenceChangeListener listener)
  {
    store.registerOnSharedPreferenceChangeListener(listener);
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(
      OnSharedPreferenceChangeListener listener)
  {
    store.unregisterOnSharedPreferenceChangeListener(listener);
  }
}
