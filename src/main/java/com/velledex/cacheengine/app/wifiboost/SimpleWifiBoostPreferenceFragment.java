/*
 * Preference screen for Wi-Fi boost whose main item is a list for choosing a bonding policy.
 * onCreatePreferences injects dependencies, points the preference manager at the
 * shared-preferences file named in CacheUtilities, and loads the XML. It then either removes the
 * policy item when the config hides it, or fills the item from the config, selects the stored
 * policy and installs a listener that checks each new choice before saving it. onStart sets up the
 * list view's dividers and layout, then refreshes the policy summary.
 */
package com.velledex.cacheengine.app.wifiboost;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.ui.DividerItemDecoration;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SimpleWifiBoostPreferenceFragment extends PreferenceFragmentCompat {

  private static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(SimpleWifiBoostPreferenceFragment.class.getSimpleName());

  @Inject
  protected SettingsStore settings;
  @Inject
  protected CacheManager toaster;

  /**
   * Kept after being removed from the screen, and onStart still sets its summary on every start.
   */
  protected ListPreference policyPreference;

  private RecyclerView.ItemDecoration dividerDecoration;

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(requireActivity().getApplicationContext()).getComponent()).inject(this);
    // Only when a file name is set are preferences bound to that file and seeded with defaults
    // from the XML; the true argument makes the defaults be read again every time.
    if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
      getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
      PreferenceManager.setDefaultValues(requireActivity(), CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, 0, R.xml.simple_wifi_boost_preference_fragment, true);
    }
    // Must follow setSharedPreferencesName so the loaded preferences read and write that file.
    addPreferencesFromResource(R.xml.simple_wifi_boost_preference_fragment);

    policyPreference = (ListPreference) findPreference("wifi_boost_policy_pref");

    if (MoboConfigInstance.get().getGlobal().getFeatureUI().getWifiBoostFeatureUI().isHideSettingWifiBoostPolicy()) {
      getPreferenceScreen().removePreference(policyPreference);
      // Returning here skips the entries setup and the change listener.
      return;
    }

    WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();
    String[] titles = config.getPolicyDescriptionTitles();
    String[] texts = config.getPolicyDescriptionTexts();
    List<String> descriptionList = new ArrayList<>();
    // Titles and texts are parallel arrays indexed by titles' length, so texts must have at least
    // as many items; a title "Fast" with text "Both links" gives "\nFast:\nBoth links".
    for(int i = 0; i < titles.length; i++) {
      descriptionList.add("\n" + titles[i] + ":\n" + texts[i]);
    }
    String[] description = new String[descriptionList.size()];
    descriptionList.toArray(description);
    policyPreference.setEntries(description);
    // Entries and values pair up by index, so the policy names must be in the same order as the
    // titles.
    policyPreference.setEntryValues(config.getPolicyNames());

    String currentPolicy = settings.getString(PreferenceKey.WIFI_BONDING_POLICY);

    int policyIndex;
    try {
      // A stored policy that the config does not know throws IllegalStateException, which stops
      // the screen from being built.
      policyIndex = config.getPolicyIndex(currentPolicy);
    } catch (AgentNotFoundException e) {
      throw new IllegalStateException("Invalid policy: " + currentPolicy);
    }
    policyPreference.setValueIndex(policyIndex);
    policyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference preference, Object newValObject) {
        if (newValObject instanceof String) {
          String newVal = (String) newValObject;
          try {
            // getPolicyValues is called only to validate: an unknown name throws
            // AgentNotFoundException and skips the save.
            MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicyValues(newVal);   // verify
            settings.putString(PreferenceKey.WIFI_BONDING_POLICY, newVal);
            // The summary is read back from settings, so it shows the value that was actually
            // stored.
            policyPreference.setSummary((CharSequence) settings.getString(PreferenceKey.WIFI_BONDING_POLICY));
          } catch (AgentNotFoundException e) {
            toaster.showToast("Unsupported policy: " + newVal, 1);
          }
        }
        // Returns true in every case, so the list preference accepts the new value even after the
        // toast branch.
        return true;
      }
    });
  }

  @Override
  public final void onStart() {
    super.onStart();
    RecyclerView listView = getListView();
    // Removes the previous divider so repeated onStart calls don't stack one divider on top of
    // another.
    if (dividerDecoration != null) {
      listView.removeItemDecoration(dividerDecoration);
    }
    dividerDecoration = new DividerItemDecoration(requireActivity());
    listView.addItemDecoration(dividerDecoration);
    listView.setHasFixedSize(true);
    listView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    listView.setItemAnimator(new DefaultItemAnimator());

    // Refreshed on each start so the summary matches settings even when they changed elsewhere.
    policyPreference.setSummary((CharSequence) settings.getString(PreferenceKey.WIFI_BONDING_POLICY));
  }
}
