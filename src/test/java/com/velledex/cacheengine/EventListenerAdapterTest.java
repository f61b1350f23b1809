package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import com.velledex.cache.EventBus;
import com.velledex.settings.SettingsChangedEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventListenerAdapterTest {

  @Test
  public void settingChangePostedOnTheBusReachesTheOwnerByKey() {
    final List<String> keys = new ArrayList<>();
    EventBus bus = new EventBus();
    bus.register(new EventListenerAdapter(new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        keys.add(key);
      }
    }));

    bus.post(new SettingsChangedEvent("license_active", Boolean.TRUE));

    assertEquals(1, keys.size());
    assertEquals("license_active", keys.get(0));
  }
}
