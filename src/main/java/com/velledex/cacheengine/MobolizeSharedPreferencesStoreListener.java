package com.velledex.cacheengine;

import com.google.common.eventbus.Subscribe;
import com.velledex.cacheengine.manager.PreferencesStoreListener;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.core.PreferenceChange;

import javax.inject.Inject;

/**
 * Registered on the EventBus by CacheEngineModule: hands each change of a stored setting to the
 * service state, which re-evaluates pausing when a setting that it watches changes.
 */
public class MobolizeSharedPreferencesStoreListener implements PreferencesStoreListener {
  private final ServiceManagerState serviceManagerState;

  @Inject
  public MobolizeSharedPreferencesStoreListener(ServiceManagerState serviceManagerState)
  {
    this.serviceManagerState = serviceManagerState;
  }

  @Subscribe
  public void onPreferenceChange(PreferenceChange change)
  {
    serviceManagerState.onPreferenceChanged(change);
  }
}
