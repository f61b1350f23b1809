package com.velledex.cacheengine.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadOnlyMultiSelectListPreferenceTest {

  /** Safe Web's screen: the protection level accepts a choice until it is made read-only (Akamai). */
  @Test
  public void safeWebProtectionLevelRefusesChangesOnceReadOnly() {
    Context context = RuntimeEnvironment.getApplication();
    PreferenceScreen screen = new PreferenceManager(context)
        .inflateFromResource(context, R.xml.simple_safe_web_preference_fragment, null);
    ReadOnlyMultiSelectListPreference level =
        (ReadOnlyMultiSelectListPreference) screen.findPreference("safe_web_protection_level_ui");
    assertTrue(screen.findPreference("safe_web_internet_security_ui") instanceof ReadOnlyMultiSelectListPreference);
    assertEquals(3, level.getEntryValues().length);

    assertTrue(level.callChangeListener(java.util.Collections.singleton("1")));
    level.readOnly = true;
    assertFalse(level.callChangeListener(java.util.Collections.singleton("1")));
  }
}
