package com.velledex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobolizeSharedPrefsImplTest {
  private SharedPreferences raw;
  private SettingsStore settings;

  @Before
  public void setUp() {
    // Built as CacheEngineModule's providers build it.
    raw = RuntimeEnvironment.getApplication()
        .getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE);
    PropertyBuilder defaults = new PropertyBuilder();
    APISharedPreferencesStore store =
        new MobolizeSharedPreferencesStore(new SharedPreferencesStore(raw), defaults);
    settings = new MobolizeSharedPrefsImpl(store, defaults,
        new DefaultValidatingPreferenceStore(defaults));
  }

  @Test
  public void readsTheKeysDefaultUntilAValueIsStored() {
    assertFalse(settings.contains(PreferenceKey.ENABLE_ON_REBOOT));
    assertTrue(settings.getBoolean(PreferenceKey.ENABLE_ON_REBOOT));
    assertEquals("50", settings.getString(PreferenceKey.CACHE_PERCENTAGE_NEW));

    settings.setBoolean(PreferenceKey.ENABLE_ON_REBOOT, false);

    assertFalse(raw.getBoolean("enable_on_reboot", true));
    assertFalse(settings.getBoolean(PreferenceKey.ENABLE_ON_REBOOT));
    assertTrue(settings.contains(PreferenceKey.ENABLE_ON_REBOOT));
  }

  @Test
  public void refusesAValueOfAnotherTypeThanTheDefault() {
    settings.putString(PreferenceKey.WIFI_PRIVACY, "yes");
    assertFalse(raw.contains("wifi_privacy"));

    // A value of the wrong type written past the store reads as the default.
    raw.edit().putString("developer_mode", "9").commit();
    assertEquals(0, settings.getInt(PreferenceKey.DEVELOPER_MODE));
    assertFalse(settings.isDeveloperMode());
  }
}
