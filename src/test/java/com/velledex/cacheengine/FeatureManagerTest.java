package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.PreferenceChangeEvent;
import com.velledex.settings.PreferenceKey;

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
    if ("wifi_privacy".equals(change.getKey())) {
      changes.add(change);
    }
  }

  @Test
  public void switchingAFeatureStoresItsKeyAndPostsTheChange() {
    // The component's FeatureManager, store and bus, as the Application joins them.
    CacheEngineComponent component =
        ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent();
    component.getServiceDispatcher().register(this);
    FeatureManager features = component.getFeatureManager();

    features.setWifiPrivacy(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(component.getSettingsStore().getBoolean(PreferenceKey.WIFI_PRIVACY));
    assertTrue(features.isWifiPrivacyEnabled());
    assertEquals(Boolean.TRUE, changes.get(0).value);

    features.setWifiPrivacy(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(features.isWifiPrivacyEnabled());
    assertEquals(Boolean.FALSE, changes.get(1).value);
  }
}
