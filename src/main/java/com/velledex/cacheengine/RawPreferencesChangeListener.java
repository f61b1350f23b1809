package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.cache.EventBus;
import com.velledex.core.PreferenceChange;
import com.velledex.support.APISharedPreferencesStore;
import com.velledex.support.MobolizePreferenceDefaults;

/**
 * Registered on the raw SharedPreferences; posts each change of a stored setting on the EventBus
 * as a PreferenceChange.
 */
public class RawPreferencesChangeListener
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final APISharedPreferencesStore rawStore;
  private final MobolizePreferenceDefaults defaults;
  private final EventBus eventBus;

  public RawPreferencesChangeListener(APISharedPreferencesStore rawStore,
      MobolizePreferenceDefaults defaults, EventBus eventBus)
  {
    this.rawStore = rawStore;
    this.defaults = defaults;
    this.eventBus = eventBus;
  }

  /**
   * key is null when the whole file was cleared; that names no setting, so nothing is posted.
   */
  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
  {
    if (key == null) {
      return;
    }
    Object value = rawStore.contains(key) ? rawStore.get(key) : defaults.get(key);
    eventBus.post(new PreferenceChange(key, value));
  }
}
