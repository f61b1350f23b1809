package com.velledex.settings;

/**
 * Maps a choice list onto a string setting: the stored value is the chosen entry of values.
 */
public class PreferenceHelper {

    /** Index in values of the stored value, compared as strings; -1 when none matches. */
    public static int getSelectedIndex(SettingsStore settings, PreferenceKey key, Object[] values) {
        String stored = settings.getString(key);
        for (int i = 0; i < values.length; i++) {
            if (String.valueOf(values[i]).equals(stored)) {
                return i;
            }
        }
        return -1;
    }

    public static void setValue(SettingsStore settings, PreferenceKey key, Object value) {
        settings.putString(key, String.valueOf(value));
    }
}
