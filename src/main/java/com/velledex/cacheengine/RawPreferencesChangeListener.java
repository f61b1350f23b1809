package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.cache.EventBus;
import com.velledex.settings.PreferenceChangeEvent;
import com.velledex.settings.PropertyBuilder;
import com.velledex.support.APISharedPreferencesStore;

/**
 * Registered on the raw SharedPreferences; posts each change of a stored setting on the EventBus
 * as a PreferenceChangeEvent.
 */
public class RawPreferencesChangeListener
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final APISharedPreferencesStore rawStore;
  private final PropertyBuilder defaults;
  private final EventBus eventBus;

  public RawPreferencesChangeListener(APISharedPreferencesStore rawStore,
      PropertyBuilder defaults, EventBus eventBus)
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
    eventBus.post(new PreferenceChangeEvent(rawStore, key, defaults));
  }
}
