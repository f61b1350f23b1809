package com.velledex.support;

import android.content.SharedPreferences;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The app's SettingsStore: reads through the store, falling back to the key's default when nothing
 * of the key's type is stored, and writes only what the validator accepts.
 */
public class MobolizeSharedPrefsImpl implements SettingsStore {
  private static final Logger log =
      LoggerProvider.INSTANCE.getLogger(MobolizeSharedPrefsImpl.class.getSimpleName());
  private static final String FORCED_STATE = "forced_state";
  private static final String APPROVED_DETAILED_STATS = "approved_detailed_stats";

  private final APISharedPreferencesStore store;
  private final MobolizePreferenceDefaults defaults;
  private final ValidatingPreferenceStore validator;

  public MobolizeSharedPrefsImpl(APISharedPreferencesStore store,
      MobolizePreferenceDefaults defaults,
      ValidatingPreferenceStore validator)
  {
    this.store = store;
    this.defaults = defaults;
    this.validator = validator;
  }

  private <T> T read(String key, Class<T> type, T none)
  {
    Object value = store.get(key);
    if (type.isInstance(value)) {
      return type.cast(value);
    }
    Object defaultValue = defaults.get(key);
    if (type.isInstance(defaultValue)) {
      return type.cast(defaultValue);
    }
    return none;
  }

  @SuppressWarnings("unchecked")
  private void write(String key, Object value)
  {
    if (value == null) {
      // A null value clears the setting, so that reads fall back to its default.
      store.edit().remove(key).apply();
      return;
    }
    if (!validator.isValid(key, value)) {
      log.warn("Refusing value {} for setting {}", value, key);
      return;
    }
    SharedPreferences.Editor editor = store.edit();
    if (value instanceof Boolean) {
      editor.putBoolean(key, (Boolean) value);
    } else if (value instanceof Integer) {
      editor.putInt(key, (Integer) value);
    } else if (value instanceof Long) {
      editor.putLong(key, (Long) value);
    } else if (value instanceof Set) {
      editor.putStringSet(key, (Set<String>) value);
    } else {
      editor.putString(key, value.toString());
    }
    editor.apply();
  }

  @Override
  public boolean getBoolean(PreferenceKey key)
  {
    return read(key.getKey(), Boolean.class, false);
  }

  @Override
  public String getString(PreferenceKey key)
  {
    Object value = store.get(key.getKey());
    return read(key.getKey(), String.class, value != null ? String.valueOf(value) : null);
  }

  @Override
  public int getInt(PreferenceKey key)
  {
    return read(key.getKey(), Integer.class, 0);
  }

  @Override
  public long getLong(PreferenceKey key)
  {
    return read(key.getKey(), Long.class, 0L);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Set<String> getStringSet(PreferenceKey key)
  {
    return read(key.getKey(), Set.class, Collections.<String>emptySet());
  }

  @Override
  public boolean contains(PreferenceKey key)
  {
    return store.contains(key.getKey());
  }

  @Override
  public void putBoolean(PreferenceKey key, boolean value)
  {
    write(key.getKey(), value);
  }

  @Override
  public void putString(PreferenceKey key, String value)
  {
    write(key.getKey(), value);
  }

  @Override
  public void putInt(PreferenceKey key, int value)
  {
    write(key.getKey(), value);
  }

  @Override
  public void putLong(PreferenceKey key, long value)
  {
    write(key.getKey(), value);
  }

  @Override
  public void putStringSet(PreferenceKey key, Set<String> value)
  {
    write(key.getKey(), value);
  }

  @Override
  public void remove(PreferenceKey key)
  {
    store.edit().remove(key.getKey()).apply();
  }

  /**
   * The first run of CacheUtilities.initApplication stores APP_VERSION.
   */
  @Override
  public boolean isInitialized()
  {
    return store.contains(PreferenceKey.APP_VERSION.getKey());
  }

  @Override
  public void applyThrottlingOverride()
  {
    putString(PreferenceKey.THROTTLING_MAX_KBPS,
        getString(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE));
  }

  @Override
  public void setForcedState(Boolean state)
  {
    if (state == null) {
      store.edit().remove(FORCED_STATE).apply();
    } else {
      write(FORCED_STATE, state);
    }
  }

  @Override
  public Boolean getApprovedDetailedStats()
  {
    return read(APPROVED_DETAILED_STATS, Boolean.class, null);
  }

  @Override
  public void setApprovedDetailedStats(Boolean approved)
  {
    if (approved == null) {
      store.edit().remove(APPROVED_DETAILED_STATS).apply();
    } else {
      write(APPROVED_DETAILED_STATS, approved);
    }
  }
}
