/*
 * Preference screen for Safe Web internet security and protection level, stored in the app's
 * shared-preferences file. onCreatePreferences injects dependencies, loads the XML, applies labels
 * from the Safe Web UI config, and then branches on isUseAkamaiWebApi(). With the web API, both
 * preferences start empty and read-only, and onStart fills their summaries and entries from two
 * chained asynchronous calls. Without it, the protection level is edited locally, saved under
 * PreferenceKey.BLACKLIST_LEVEL and summarised by updateBlacklistSummary. globalConfig and
 * featureUIConfig are loaded lazily by their getters, which the code uses in preference to reading
 * the fields.
 */
package com.velledex.cacheengine.app.safeweb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import androidx.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.preference.ReadOnlyMultiSelectListPreference;
import com.velledex.cacheengine.ui.DividerItemDecoration;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.json.JsonParser;
import com.velledex.proxy.request.AkamaiWebApi;
import com.velledex.proxy.request.RequestMatch;
import com.velledex.resources.R;
import com.velledex.settings.Callback;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * Shows the Safe Web internet security and protection level preferences
 *
 */
public class SimpleSafeWebPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Set by SafeWebPreferenceFragmentInjector during the inject call at the start of
     * onCreatePreferences, and null before that call.
     */
    @Inject
    protected SettingsStore settingsStore;

    /**
     * Passed to fetchRequestMatch and fetchMatchesByName in onStart.
     */
    @Inject
    protected JsonParser apiAccount;

    /**
     * Both are looked up from the XML in onCreatePreferences, and their readOnly flag is set only
     * in the web API branch.
     */
    protected ReadOnlyMultiSelectListPreference internetSecurityPref;
    protected ReadOnlyMultiSelectListPreference protectionLevelPref;

    protected GlobalConfig globalConfig;
    protected FeatureUIConfig.SafeWebFeatureUIConfig featureUIConfig;
    protected AkamaiWebApi akamaiWebApi;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(requireActivity().getApplicationContext()).getComponent()).inject(this);

        // The injection above must come first, because the change listener and onStart use
        // settingsStore and apiAccount. When a file name is set, the manager uses that file
        // instead of the default one, and setDefaultValues with readAgain set to true writes the
        // XML defaults for any keys that file does not yet hold.
        if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
            PreferenceManager.setDefaultValues(
                    requireActivity(),
                    CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME,
                    Context.MODE_PRIVATE,
                    R.xml.simple_safe_web_preference_fragment,
                    true);
        }

        // Must follow setSharedPreferencesName so that the inflated preferences bind to the chosen
        // file.
        addPreferencesFromResource(R.xml.simple_safe_web_preference_fragment);

        // The cast relies on the XML declaring these keys as ReadOnlyMultiSelectListPreference.
        internetSecurityPref = (ReadOnlyMultiSelectListPreference)
                findPreference("safe_web_internet_security_ui");
        internetSecurityPref.setTitle(getFeatureUIConfig().getInternetSecurityLabel());

        protectionLevelPref = (ReadOnlyMultiSelectListPreference)
                findPreference("safe_web_protection_level_ui");

        // A hidden preference is removed from the screen, but the field still refers to it, so
        // onStart keeps writing its summary and, with the web API, its entries.
        if (getFeatureUIConfig().isHideSettingProtectionLevel()) {
            getPreferenceScreen().removePreference(protectionLevelPref);
        } else {
            protectionLevelPref.setTitle(getFeatureUIConfig().getProtectionLevelLabel());
            // Returning false rejects the new value so nothing is saved; returning true also lets
            // the preference store the set under its own key.
            protectionLevelPref.setOnPreferenceChangeListener((preference, newValue) -> {
                // Don't allow any changes to the protection level with Akamai
                // We update the summary when we get the response from Akamai's request match API instead
                if (getGlobalConfig().isUseAkamaiWebApi()) {
                    return false;
                }

                if (newValue instanceof Set) {
                    @SuppressWarnings("unchecked")
                    Set<String> value = (Set<String>) newValue;
                    updateBlacklistSummary(value);
                    // An empty selection is saved as CATEGORY_NONE's value; otherwise
                    // getEnabledCategories converts the set into the stored level.
                    settingsStore.put(PreferenceKey.BLACKLIST_LEVEL, value.isEmpty() ?
                            BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue() :
                            BlacklistConfig.BlacklistCategories.getEnabledCategories(value));
                }
                return true;
            });
        }

        // Akamai specific preferences
        akamaiWebApi = new AkamaiWebApi(getGlobalConfig().getAkamaiWebApi());
        if (getGlobalConfig().isUseAkamaiWebApi()) {
            internetSecurityPref.setEnabled(true);
            // While the preference is enabled, don't allow edits
            internetSecurityPref.setEntries(new CharSequence[0]);
            internetSecurityPref.setEntryValues(new CharSequence[0]);
            internetSecurityPref.readOnly = true;
            internetSecurityPref.setTitle(getFeatureUIConfig().getInternetSecurityLabel());

            // While the preference is enabled, don't allow edits
            protectionLevelPref.setEntries(new CharSequence[0]);
            protectionLevelPref.setEntryValues(new CharSequence[0]);
            protectionLevelPref.readOnly = true;
            // In this mode the title set above is replaced by the categories dialog title.
            protectionLevelPref.setTitle(getFeatureUIConfig().getCategoriesDialogTitle());
        } else {
            // Without the web API, internet security is shown but disabled.
            internetSecurityPref.setEnabled(false);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // onStart runs on every start, so existing decorations are checked first to avoid adding
        // another divider each time.
        RecyclerView preferenceList = getListView();
        boolean hasDivider = false;
        for (int i = 0; i < preferenceList.getItemDecorationCount(); i++) {
            if (preferenceList.getItemDecorationAt(i) instanceof DividerItemDecoration) {
                hasDivider = true;
            }
        }
        if (!hasDivider) {
            preferenceList.addItemDecoration(new DividerItemDecoration(requireActivity()));
        }
        // A new layout manager and item animator are installed on each start.
        preferenceList.setHasFixedSize(true);
        preferenceList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        preferenceList.setItemAnimator(new DefaultItemAnimator());

        // With the Akamai Web API, fill the preferences from the request match and its names
        if (getGlobalConfig().isUseAkamaiWebApi()) {
            // The calls are chained. The request match gives the protection level name, the
            // enabled state and the internet security values, and its name then drives
            // fetchMatchesByName, whose result becomes the protection level choices.
            akamaiWebApi.fetchRequestMatch(apiAccount, new Callback() {
                @Override
                public void callback(Object data) {
                    RequestMatch requestMatch = (RequestMatch) data;
                    // The callback can arrive after the fragment has detached; getActivity() is
                    // then null and the UI update is skipped.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The configured prefix is followed by the match name; for
                                // example, "Level: " and "Strict" give "Level: Strict".
                                protectionLevelPref.setSummary(getFeatureUIConfig().getProtectionLevelValuePrefix() +
                                        requestMatch.getName());
                                internetSecurityPref.setSummary(requestMatch.isEnabled() ? "Enabled" : "Disabled");

                                // Entries and entry values get the same strings, so each choice is
                                // labelled by its own value.
                                internetSecurityPref.setEntries(requestMatch.getValues().toArray(new String[0]));
                                internetSecurityPref.setEntryValues(requestMatch.getValues().toArray(new String[0]));
                            }
                        });
                    }

                    // This call is made even when the activity is gone, and only its UI update is
                    // skipped.
                    akamaiWebApi.fetchMatchesByName(apiAccount, requestMatch.getName(), new Callback() {
                        @Override
                        public void callback(Object data) {
                            List<String> matchNames = (List<String>) data;
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        protectionLevelPref.setEntries(matchNames.toArray(new String[0]));
                                        protectionLevelPref.setEntryValues(matchNames.toArray(new String[0]));
                                    }
                                });
                            }
                        }
                    });
                }
            });

        } else {
            // In local mode the summary reflects the stored selection.
            updateBlacklistSummary(protectionLevelPref.getValues());
        }
    }

    /**
     * Updates blacklist description
     * @param value set of strings containing the enabled categories
     */
    protected final void updateBlacklistSummary(Set<String> value) {
        // For a set holding the malware and phishing values, the builder holds "<malware>,
        // <phishing>, " before the final two characters are removed. An empty set shows the
        // none_category string instead. The order follows the set's iteration order.
        StringBuilder summary = new StringBuilder();

        for (String category : value) {
            if (BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE.isEqual(category)) {
                summary.append(getResources().getString(R.string.malware_category));
            } else if (BlacklistConfig.BlacklistCategories.CATEGORY_PHISHING.isEqual(category)) {
                summary.append(getResources().getString(R.string.phishing_category));
            } else if (BlacklistConfig.BlacklistCategories.CATEGORY_PORN.isEqual(category)) {
                summary.append(getResources().getString(R.string.porn_category));
            }
            // A separator is added for every element, including values that match none of the
            // three categories.
            summary.append(", ");
        }

        if (summary.length() == 0) {
            summary.append(getResources().getString(R.string.none_category));
        } else {
            // Removes the trailing ", ".
            summary.delete(summary.length() - 2, summary.length());
        }
        protectionLevelPref.setSummary(summary.toString());
    }

    protected final FeatureUIConfig.SafeWebFeatureUIConfig getFeatureUIConfig() {
        // On first use this also resolves globalConfig through getGlobalConfig.
        if (featureUIConfig == null) {
            featureUIConfig = getGlobalConfig().getFeatureUI().getSafeWebFeatureUI();
        }
        return featureUIConfig;
    }

    public final GlobalConfig getGlobalConfig() {
        // Loaded from MoboConfigInstance on first use and reused for the life of the fragment.
        if (globalConfig == null) {
            globalConfig = MoboConfigInstance.get().getGlobal();
        }
        return globalConfig;
    }

}
