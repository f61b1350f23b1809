/*
 * Help screen built from the help preference XML; its entries are shown, hidden, retitled or
 * linked according to the global config's menu, link and billing settings. Link entries open their
 * configured URL through an ACTION_VIEW intent set by setPreferenceLink. The report-problem entry
 * sends a report on a worker thread and stores the outcome under LAST_PR_RESULT.
 * reportResultListener, registered in onCreate and removed in onDestroy, turns that stored value
 * into a toast. The developer-mode entry counts taps and saves a value once the count reaches
 * eight.
 */
package com.velledex.cacheengine.app.misc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;
import android.widget.Toast;

import com.velledex.util.text.StringUtils;
import com.velledex.cache.PrSender;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.UIHelper;
import com.velledex.common.billing.BillingUtils;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import javax.inject.Inject;

public class HelpActivity extends PreferenceActivity {

	@Inject
	protected SettingsStore appSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
        
		// Must load before the findPreference calls below, since they all look up keys defined in
		// this XML.
		addPreferencesFromResource(R.xml.help);

		final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
		final MenuConfig menuConfig = globalConfig.getMenuConfig();
		final ExternalLinks externalLinks = globalConfig.getExternalLinks();

		setPreferenceLink("pref_frequently_asked_questions", externalLinks.getFaqs());
		setPreferenceLink("pref_privacy_policy", externalLinks.getPrivacyPolicy());
		setPreferenceLink("pref_terms", externalLinks.getTermsAndConditions());

		final PreferenceCategory about = (PreferenceCategory) findPreference("pref_cat_about");

		final Preference about_item = findPreference("pref_main_website");
		// A missing website item is skipped. A present one is either removed from the about
		// category or given the title with the app name and its link.
		if ((about_item) != null) {
            if (menuConfig.isHideWebsite()) {
                about.removePreference(about_item);
            } else {
                about_item.setTitle(UIHelper.replaceAppName(getApplicationContext(),
                        getString(R.string.pref_mobolize)));
                setPreferenceLink("pref_main_website", externalLinks.getWebsite());
            }
		}

		final PreferenceCategory support = (PreferenceCategory) findPreference("pref_cat_support");

		final Preference reportProblemPref = findPreference("pref_problem_report");
		if (menuConfig.isHideReportProblem()) {
			support.removePreference(reportProblemPref);
		} else {
			// The report is sent from here, off the main thread, whether or not the VPN service
			// runs; the outcome goes to LAST_PR_RESULT and reportResultListener tells the user.
			reportProblemPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Blanking the result first removes a stale value from an earlier report while
					// this one is sent. The empty string matches none of the result names, so the
					// listener shows no toast for it.
					appSettings.putString(PreferenceKey.LAST_PR_RESULT, "");
					final PrSender.Request request = new PrSender.Request();
					request.description = "Problem reported from Help";
					new Thread(new Runnable() {
						@Override
						public void run() {
							appSettings.putString(PreferenceKey.LAST_PR_RESULT, PrSender.send(request,
									appSettings.getString(PreferenceKey.MMC_OWNER_GUID),
									appSettings.getString(PreferenceKey.MMC_AGENT_GUID), appSettings, null, null, false).name());
						}
					}).start();
					Toast.makeText(getApplicationContext(), "Sending the problem report...", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
			// Registered only when the report item is shown. onDestroy unregisters
			// unconditionally, and removing a listener that was never added has no effect.
			getSharedPreferences(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, MODE_PRIVATE)
					.registerOnSharedPreferenceChangeListener(reportResultListener);
		}

		final Preference unsubscribePremium = findPreference("pref_unsubscribe_premium");
		final BillingConfig billingConfig = globalConfig.getBillingConfig();
		// This item is kept only when a billing config exists and BillingUtils.isSubscribed
		// returns false; it then opens SubscriptionsActivity with "unsubscribe". Otherwise it is
		// removed from the support category.
		if ((billingConfig != null) && !BillingUtils.isSubscribed(appSettings)) {
			unsubscribePremium.setTitle(billingConfig.getUnsubscribeTitleText());

			unsubscribePremium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(SubscriptionsActivity.createIntent(getApplicationContext(), "unsubscribe"));
					return true;
				}
			});
		} else {
			support.removePreference(unsubscribePremium);
		}

		final Preference onlineDoc = findPreference("onlineDocumentation");
		if (onlineDoc != null) {
            if (menuConfig.isHideSupport()) {
                support.removePreference(onlineDoc);
            } else {
                // An empty override keeps the title from the XML.
                if (!StringUtils.isEmpty(menuConfig.getSupportTitleOverride())) {
                    onlineDoc.setTitle(menuConfig.getSupportTitleOverride());
                }
                setPreferenceLink("onlineDocumentation", externalLinks.getOnlineDocumentation());
            }
		}

		final PreferenceKey devModeKey = PreferenceKey.DEVELOPER_MODE;
		// Starts from the stored value, so a stored 9, which is written on unlock, makes every
		// later tap change nothing.
		devTapCount = appSettings.getInt(devModeKey);
		Preference devMode = findPreference(devModeKey.getKey());
		if (devMode != null) {
    		devMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				// Taps raise the count to 8 at most here. Starting from 0, taps five to seven
    				// show 3, 2 and 1 remaining. The eighth tap makes it 8, which the block below
    				// raises to 9 and saves, so no later tap matches any branch. Counts below 8
    				// are never saved, so reopening the screen restarts from the stored value.
    				if (devTapCount < 8) {
    					devTapCount++;
    				}
    
    				if ((devTapCount > 4) && (devTapCount < 8)) {
    					Toast.makeText(getApplicationContext(), "You are now " + (8 - devTapCount) + " away from unlocking dev options.",
    					        Toast.LENGTH_SHORT).show();
    				}
    
    				if (devTapCount == 8) {
    					devTapCount++;
    					appSettings.putInt(devModeKey, devTapCount);
    				}
    				return true;
    			}
    		});
		}
	}

	private int devTapCount = 0;

	// Held in a field: SharedPreferences keeps its listeners only weakly.
	private final SharedPreferences.OnSharedPreferenceChangeListener reportResultListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Ignores every other key. A result that is empty or not one of the three names shows
			// nothing.
			if (!PreferenceKey.LAST_PR_RESULT.getKey().equals(key)) {
				return;
			}
			String result = appSettings.getString(PreferenceKey.LAST_PR_RESULT);
			if (PrSender.Result.SUCCESS.name().equals(result)) {
				Toast.makeText(getApplicationContext(), "Problem report sent.", Toast.LENGTH_LONG).show();
			} else if (PrSender.Result.NOT_REGISTERED.name().equals(result)) {
				Toast.makeText(getApplicationContext(), "Problem report not sent: this device has not registered with the server yet.",
						Toast.LENGTH_LONG).show();
			} else if (PrSender.Result.FAILED.name().equals(result)) {
				Toast.makeText(getApplicationContext(), "Problem report could not be sent. Please try again later.",
						Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		getSharedPreferences(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, MODE_PRIVATE)
				.unregisterOnSharedPreferenceChangeListener(reportResultListener);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings action is consumed without doing anything.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unknown keys are ignored; otherwise the preference opens the link in whatever app handles
	 * ACTION_VIEW for it.
	 */
	private void setPreferenceLink(String key, String link) {
		Preference pref = (Preference)findPreference(key);
		if (pref == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		pref.setIntent(intent);
	}

}
