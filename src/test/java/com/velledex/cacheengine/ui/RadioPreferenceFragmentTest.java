package com.velledex.cacheengine.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioPreferenceFragmentTest {

  @Test
  public void theStoredChoiceIsCheckedAndANewChoiceIsStored() {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    SharedPreferencesStore rawStore = new SharedPreferencesStore(
        activity.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE));
    PropertyBuilder defaults = new PropertyBuilder();
    SettingsStore settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(rawStore, defaults),
        defaults, new DefaultValidatingPreferenceStore(defaults));
    settings.putString(PreferenceKey.WIFI_BONDING_POLICY, "balanced");

    RadioPreferenceFragment fragment = new RadioPreferenceFragment(settings, PreferenceKey.WIFI_BONDING_POLICY,
        Arrays.asList("Save data", "Balanced", "Fastest"), new Object[] {"saver", "balanced", "fastest"},
        new SetupStepConfig());
    activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

    RadioGroup group = activity.findViewById(R.id.radiogroup);
    assertEquals(3, group.getChildCount());
    assertEquals("Fastest", ((RadioButton) group.getChildAt(2)).getText().toString());
    assertEquals(1, group.getCheckedRadioButtonId());
    assertTrue(((RadioButton) group.getChildAt(1)).isChecked());

    ((RadioButton) group.getChildAt(2)).performClick();
    assertEquals("fastest", settings.getString(PreferenceKey.WIFI_BONDING_POLICY));
  }
}
