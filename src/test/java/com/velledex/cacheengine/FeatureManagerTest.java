package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.common.eventbus.Subscribe;
import com.velledex.cache.EventBus;
import com.velledex.settings.PreferenceChangeEvent;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureManagerTest {
  private final List<PreferenceChangeEvent> changes = new ArrayList<PreferenceChangeEvent>();

  @Subscribe
  public void onPreferenceChange(PreferenceChangeEvent change) {
    changes.add(change);
  }

  @Test
  public void switchingAFeatureStoresItsKeyAndPostsTheChange() {
    // The store, bus and raw-preferences listener as CacheEngineModule's providers join them.
    SharedPreferences raw = RuntimeEnvironment.getApplication()
        .getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE);
    SharedPreferencesStore rawStore = new SharedPreferencesStore(raw);
    PropertyBuilder defaults = new PropertyBuilder();
    SettingsStore settings = new MobolizeSharedPrefsImpl(
        new MobolizeSharedPreferencesStore(rawStore, defaults), defaults,
        new DefaultValidatingPreferenceStore(defaults));
    EventBus eventBus = new EventBus();
    RawPreferencesChangeListener listener =
        new RawPreferencesChangeListener(rawStore, defaults, eventBus);
    raw.registerOnSharedPreferenceChangeListener(listener);
    eventBus.register(this);
    FeatureManager features = new FeatureManager(settings, eventBus, rawStore, defaults);

    features.setWifiPrivacy(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(raw.getBoolean("wifi_privacy", false));
    assertTrue(features.isWifiPrivacyEnabled());
    assertEquals("wifi_privacy", changes.get(0).getKey());
    assertEquals(Boolean.TRUE, changes.get(0).value);

    features.setWifiPrivacy(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(features.isWifiPrivacyEnabled());
    assertEquals(Boolean.FALSE, changes.get(1).value);
  }
}
