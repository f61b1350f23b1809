package com.velledex.support;

import com.velledex.settings.PreferenceKey;

import java.util.HashMap;
import java.util.Map;

/**
 * The default value of each setting, as PreferenceKey gives it. A key that PreferenceKey does not
 * name has no default (null).
 */
public class MobolizePreferenceDefaults {

  public Object get(String key)
  {
    PreferenceKey preferenceKey = PreferenceKey.fromKey(key);
    return preferenceKey != null ? preferenceKey.getDefaultValue() : null;
  }

  public Map<String, Object> getAll()
  {
    Map<String, Object> defaults = new HashMap<String, Object>();
    for (PreferenceKey key : PreferenceKey.values()) {
      defaults.put(key.getKey(), key.getDefaultValue());
    }
    return defaults;
  }
}
