package com.velledex.support;

import android.content.SharedPreferences;

import com.velledex.settings.PropertyBuilder;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The raw store seen with defaults: a key that holds nothing reads as its default. contains()
 * still tells whether a value is stored. Writes and change listeners go to the raw store.
 */
public class MobolizeSharedPreferencesStore implements APISharedPreferencesStore {
  private final APISharedPreferencesStore rawStore;
  private final PropertyBuilder defaults;

  @Inject
  public MobolizeSharedPreferencesStore(
      @Named("RawPreferencesStore") APISharedPreferencesStore rawStore,
      PropertyBuilder defaults)
  {
    this.rawStore = rawStore;
    this.defaults = defaults;
  }

  @Override
  public boolean contains(String key)
  {
    return rawStore.contains(key);
  }

  @Override
  public Object get(String key)
  {
    Object value = rawStore.get(key);
    return value != null ? value : defaults.get(key);
  }

  @Override
  public Map<String, ?> getAll()
  {
    Map<String, Object> all = new HashMap<String, Object>(defaults.getAll());
    all.putAll(rawStore.getAll());
    return all;
  }

  @Override
  public SharedPreferences.Editor edit()
  {
    return rawStore.edit();
  }

  @Override
  public void registerOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    rawStore.registerOnSharedPreferenceChangeListener(listener);
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(
      SharedPreferences.OnSharedPreferenceChangeListener listener)
  {
    rawStore.unregisterOnSharedPreferenceChangeListener(listener);
  }
}
