package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import javax.inject.Inject;

/**
 * Safe DNS choice: "Disabled" or one of the config's custom DNS providers. The choice is written
 * to the settings as DNS_USE_SAFE_DNS and, for a provider, its index as DNS_SAFE_DNS_LEVEL.
 */
public class DnsPreference extends ListPreference {

    @Inject
    SettingsStore settings;

    public DnsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        String[] names = MoboConfigInstance.get().getGlobal().getCustomDNSProviderNames();
        int count = names == null ? 0 : names.length;
        CharSequence[] entries = new CharSequence[count + 1];
        CharSequence[] values = new CharSequence[count + 1];
        entries[0] = "Disabled";
        values[0] = "-1";
        for (int i = 0; i < count; i++) {
            entries[i + 1] = names[i];
            values[i + 1] = String.valueOf(i);
        }
        setEntries(entries);
        setEntryValues(values);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult && settings != null && getValue() != null) {
            int level = Integer.parseInt(getValue());
            if (level >= 0) {
                settings.putString(PreferenceKey.DNS_SAFE_DNS_LEVEL, getValue());
            }
            settings.putBoolean(PreferenceKey.DNS_USE_SAFE_DNS, level >= 0);
        }
    }
}
