package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache.EventBus;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.support.APISharedPreferencesStore;

/**
 * The FeatureManager the component hands out (FeatureManagerFactory): its change events read the stored
 * values through the preferences store.
 */
public class FeatureManagerImpl extends FeatureManager {

  public FeatureManagerImpl(Context context, SettingsStore settingsStore, EventBus eventBus,
      APISharedPreferencesStore preferencesStore, PropertyBuilder propertyBuilder) {
    super(settingsStore, eventBus, preferencesStore, propertyBuilder);
  }
}
