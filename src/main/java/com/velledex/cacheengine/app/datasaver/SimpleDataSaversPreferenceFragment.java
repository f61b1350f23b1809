/*
 * Builds the preference list shown inside the data-saver screen: a data savings level choice and a
 * cache percentage choice, each removable by the feature UI config. onCreatePreferences injects
 * the settings store and feature manager, points the preference manager at the app's shared
 * preferences file, loads the XML and wires the level list. A pick on that list stores the level
 * and asks the feature manager to refresh optimization. onStart restyles the list and sets the
 * level summary, which updateLevelSummary takes from the short name before the colon of the
 * matching level entry.
 */
package com.velledex.cacheengine.app.datasaver;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.ui.DividerItemDecoration;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import javax.inject.Inject;

public class SimpleDataSaversPreferenceFragment extends PreferenceFragmentCompat {
    protected ListPreference levelPreference;
    private DividerItemDecoration listDivider;

    @Inject
    protected SettingsStore moboSharedPrefs;
    @Inject
    protected FeatureManager levelManager;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(requireActivity().getApplicationContext()).getComponent()).inject(this);
        // The file name is set before addPreferencesFromResource so the preferences read and write
        // that file. setDefaultValues writes XML defaults only for keys with no stored value.
        if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
            this.getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
            PreferenceManager.setDefaultValues(requireActivity(), CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, 0, R.xml.simple_data_saver_preference_fragment, true);
        }
        this.addPreferencesFromResource(R.xml.simple_data_saver_preference_fragment);
        FeatureUIConfig.DataDoubleFeatureUIConfig dataDoublerUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();
        // The list is looked up by the key FeatureManager uses for the savings level, so it reads
        // and writes the same setting.
        this.levelPreference = (ListPreference) this.findPreference(FeatureManager.getDataSavingsKey().getKey());
        if (dataDoublerUIConfig.isHideSettingDataSavingsLevel()) {
            this.getPreferenceScreen().removePreference(this.levelPreference);
        } else {

            // While the feature is off this shows the stored level, and while it is on it shows
            // the effective level. Only shown: the stored level stays as picked.
            this.levelPreference.setPersistent(false);
            this.levelPreference.setValue(!this.levelManager.isOptimizationEnabled() ? this.levelManager.getDataSavingsLevel() : this.levelManager.getOptimizationLevel());
            // Persistence is turned back on so picks made in the dialog are saved.
            this.levelPreference.setPersistent(true);
            this.levelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public final boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only String values are acted on. Returning true in every case lets the
                    // preference save the new value after this runs.
                    if (newValue instanceof String) {
                        String disablePrefetching = (String) newValue;
                        SimpleDataSaversPreferenceFragment.this.updateLevelSummary(disablePrefetching);
                        SimpleDataSaversPreferenceFragment.this.levelManager.setDataSavingsLevel(disablePrefetching);
                        SimpleDataSaversPreferenceFragment.this.levelManager.refreshOptimization();
                    }
                    return true;
                }
            });
        }
        ListPreference cpListPref = (ListPreference)findPreference(PreferenceKey.CACHE_PERCENTAGE_NEW.getKey());
        // When this is hidden, the activity's updateCachePercentSummary also returns early, so
        // nothing looks up the removed preference.
        if(dataDoublerUIConfig.isHideSettingCacheUsage()) {
            this.getPreferenceScreen().removePreference(cpListPref);
        }
        return;
    }

    @Override
    public final void onStart() {
        super.onStart();
        RecyclerView v = getListView();
        // onStart can run many times on one fragment; removing the previous divider keeps
        // decorations from stacking.
        if (this.listDivider != null) {
            v.removeItemDecoration(this.listDivider);
        }
        this.listDivider = new DividerItemDecoration(requireActivity());
        v.addItemDecoration(this.listDivider);
        v.setHasFixedSize(true);
        v.setLayoutManager(new LinearLayoutManager(requireActivity()));
        v.setItemAnimator(new DefaultItemAnimator());
        // The summary uses the stored level, even while the list value shows the effective level
        // because the feature is on.
        this.updateLevelSummary(this.levelManager.getDataSavingsLevel());
    }

    protected final void updateLevelSummary(String defaultValue) {
        String[] listSummary = this.getResources().getStringArray(R.array.data_savings_level_names);
        String levelShort = "";
        // Switching on hashCode with an equals check maps "1", "3" and "7" to entries 0, 1 and 2.
        // An entry like "Low: less data" gives "Low", and each entry needs a colon or substring
        // throws.
        switch (defaultValue.hashCode()) {
            case 49:
                if (defaultValue.equals("1")) {
                    levelShort = listSummary[0].substring(0, listSummary[0].indexOf(':')).trim();
                }
                break;
            case 51:
                if (defaultValue.equals("3")) {
                    levelShort = listSummary[1].substring(0, listSummary[1].indexOf(':')).trim();
                }
                break;
            case 55:
                if (defaultValue.equals("7")) {
                    levelShort = listSummary[2].substring(0, listSummary[2].indexOf(':')).trim();
                }
        }

        // Any other value leaves the summary empty.
        this.levelPreference.setSummary((CharSequence) levelShort);
    }
}
