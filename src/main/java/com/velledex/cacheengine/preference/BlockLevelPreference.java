package com.velledex.cacheengine.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.MultiSelectListPreference;

import com.velledex.settings.SettingsStore;

/**
 * The Safe Web block level (the blacklist categories); BlockLevelPreferenceInjector sets its
 * settings.
 */
public class BlockLevelPreference extends MultiSelectListPreference {
  protected SettingsStore settings;

  public BlockLevelPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
