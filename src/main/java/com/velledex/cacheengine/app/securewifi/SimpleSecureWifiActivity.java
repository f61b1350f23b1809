/*
 * Activity screen for the secure Wi-Fi feature. onCreate loads the feature UI config, injects the
 * dependencies, reads the Wi-Fi privacy config and looks up the preference fragment, all of which
 * later calls rely on. Each onResume starts a stats task that refreshes the protected-session
 * count, syncs the on/off button with FeatureManager, writes preference summaries from the
 * settings store, removes or hides preferences the privacy config disallows, and shows the
 * protected byte total split into number and unit. onSharedPreferenceChanged routes changes both
 * ways between the UI list value and the stored boolean.
 */
package com.velledex.cacheengine.app.securewifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiPrivacyOnlyProxyForwardingConfig;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.resources.R;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Secure Wifi Service implementation activity
 */
public abstract class SimpleSecureWifiActivity extends SimpleBaseActivity
{
	/**
	 * Shared by all instances and handed to each MonthlyStatsTask.
	 */
	protected static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(SimpleSecureWifiActivity.class.getSimpleName());

	/** Preference resources */
	public static final String PROTECT_SECURE_WIFIS_SETTING = "protect_secure_wifis_stub";
	
	/**
	 * Stays null until onCreate; getBaseTitle, showOffAlert and getFeatureUIConfig read it.
	 */
	private FeatureUIConfig.SecureWifiFeatureUIConfig featureUIConfig;
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyConfig;
    
    /**
     * Replaced on every onResume, so it always refers to the most recent task.
     */
    protected MonthlyStatsTask monthlyStatsTask;
    
    private PreferenceFragmentCompat prefFragment;
    private PreferenceScreen rootPreferences;
    
    /**
     * These stay null until the inject call in onCreate runs.
     */
    @Inject protected DataUsageDataSourceFactory dataUsageDataSourceFactory;
    @Inject protected ObjectStoreManager objectStoreManager;
    @Inject protected CacheUsageTracker cacheUsage;
    
    @Override
    public int getContentView()
    {
        return R.layout.simple_secure_wifi_activity;
    }

    @Override
    public String getBaseTitle()
    {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Assigned before super.onCreate, so any base-class call to getBaseTitle during it finds
    	// the config set.
    	featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();
    	
    	super.onCreate(savedInstanceState);
		((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(this.getApplicationContext()).getComponent()).inject(this);
		 wifiPrivacyConfig = MoboConfigInstance.get().getGlobal().getWifiPrivacyForwardingConfig();

		this.firstIcon.setImageResource(R.drawable.secure_wifi_wifi);
		this.firstIconTextSmall.setText(R.string.wifi_sessions_protected);

        // The fragment and its root screen are cached here because every helper run from onResume
        // looks up preferences through them.
        prefFragment = (PreferenceFragmentCompat) getSupportFragmentManager().findFragmentById(R.id.simple_secure_wifi_preference_fragment_id);
        rootPreferences = (PreferenceScreen) prefFragment.findPreference("root_preferences");
    }

    @Override
    public void onButtonStateChanged(boolean newState)
    {
    	// Writes the toggle into FeatureManager; updateSecureWifiEnabled reads this state back on
    	// each resume.
    	this.featureManager.setWifiPrivacy(newState);
    }

    @Override
    public void showOffAlert()
    {
        // The same listener handles both the yes and the no buttons.
        new AlertDialog.Builder(this)
        .setMessage(String.format(getString(R.string.turn_off_confirmation), featureUIConfig.getFeatureTitle()))
        .setPositiveButton(getString(R.string.yes), buttonOffListener)
        .setNegativeButton(getString(R.string.no), buttonOffListener)
        .show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // A new task is built on each resume; when it finishes, its onPostExecute refreshes the
        // secured count.
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, cacheUsage);
        monthlyStatsTask.execute();
 
        // Sync order: button state, then the protect-networks list, then the region summary,
        // before the visibility check below.
        updateSecureWifiEnabled();
        onProtectSecureWifiSettingChanged();

        updateServerRegionSummary();
        // The whole fragment view is hidden only when both management flags are false; otherwise
        // each helper removes just its own preference.
        if(!wifiPrivacyConfig.isAllowManageServerLocation()&&(!wifiPrivacyConfig.isAllowManageNetworksToSecure())){
        	prefFragment.getView().setVisibility(View.GONE);
        }
        updateSecuredCount();
        
        /* Show the protected total split into number and unit */
    	String boostedTotal = UIHelper.formatProtectedBytes(UIHelper.createStatsSource(this, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, cacheUsage), false);
    	
    	// The formatted total must be a number and a unit separated by a space, e.g. "12.5 MB"
    	// gives "12.5" for the big text and "MB" for the unit; index 1 needs at least two parts.
    	String[] splitTotal = boostedTotal.split(" ");
        String numTotal = splitTotal[0];
        String quantityTotal = splitTotal[1];
        
        ((TextView) findViewById(R.id.simple_secure_wifi_activity_textview_big)).setText(numTotal);
        ((TextView) findViewById(R.id.simple_secure_wifi_activity_bytes_textview)).setText(quantityTotal);
    }
    
    private void updateSecuredCount()
    {
    	// Called from onResume and again from the stats task's onPostExecute, so the count is
    	// shown both at once and after the refresh.
    	firstIconTextLarge.setText(UIHelper.getProtectedWifiSessions(false));
    }
    private void updateSecureWifiEnabled()
    {
    	// The button mirrors whatever FeatureManager reports, not the last tap.
    	if(featureManager.isWifiPrivacyEnabled())
    	{
    		setOnOffButtonOn();
    	}
    	else
    	{
    		setOnOffButtonOff();
    	}
    }
    
    private void onProtectSecureWifiSettingChanged()
    {
    	// Maps the stored boolean to a list index (true to "1", false to "0") and takes the
    	// summary from the names array at that index; e.g. stored true sets value "1" and summary
    	// names[1].
    	ListPreference compressZeroRated = (ListPreference) prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
    	if(compressZeroRated != null)
		{
	    	String[] protectWifiNetworksValues = getResources().getStringArray(R.array.wifi_networks_to_secure_names);

			boolean cacheSecureXpn = moboSharedPrefs.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS);
			int index = cacheSecureXpn ? 1 : 0;
    		compressZeroRated.setValue(Integer.toString(index));
    		compressZeroRated.setSummary((CharSequence) protectWifiNetworksValues[index]);
    		
    		// Once removed, the preference is no longer found, so the null check makes later calls
    		// skip all of this.
    		if(!wifiPrivacyConfig.isAllowManageNetworksToSecure()){
        		rootPreferences.removePreference(compressZeroRated);
        	}
		}
    }
    

	
	private void onUIProtectSecureWifiSettingChanged()
	{
		ListPreference protectSecureWifis = (ListPreference) prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
    	if(protectSecureWifis != null)
		{
	    	String[] compressWifiNetworksNames = getResources().getStringArray(R.array.wifi_networks_to_secure_names);
	    	String selected = protectSecureWifis.getValue();

    		// Defaults to 1 (protect), so a null or non-numeric value, e.g. "abc", makes the parse
    		// throw, the exception is swallowed, and true is stored.
    		int index = 1;
    		try
    		{
    			index = Integer.valueOf(selected);
    		}
    		catch(final Exception iEx)
    		{
			}

    		// 1 means yes
    		moboSharedPrefs.putBoolean(PreferenceKey.PROTECT_SECURE_WIFIS, index == 1);
    		// The summary uses the same index as the stored value, so "0" shows names[0].
    		protectSecureWifis.setSummary((CharSequence) compressWifiNetworksNames[index]);
		}
	}
	
	
	private void updateServerRegionSummary()
	{
		// The list preference uses the same key as the stored region setting, so both read and
		// write one value.
		ListPreference serverRegionPreference = (ListPreference) prefFragment.findPreference(PreferenceKey.DCP_SERVER_REGION.getKey());
		if(serverRegionPreference != null)
		{
			String selected = moboSharedPrefs.getString(PreferenceKey.DCP_SERVER_REGION);
    		String[] serverRegionNames = getResources().getStringArray(R.array.server_region_names);
    		String[] serverRegionValues = getResources().getStringArray(R.array.server_region_values);
    		String serverRegion = "";
    		// Parallel arrays: the value at index i corresponds to the name at i; e.g. a stored
    		// value equal to values[2] shows names[2], and no match leaves the summary empty.
    		for(int i = 0; i < serverRegionNames.length; i++)
    		{
    			if(selected.equals(serverRegionValues[i]))
    			{
    				serverRegion = serverRegionNames[i];
    				break;
    			}
    		}
    		serverRegionPreference.setSummary((CharSequence) serverRegion);
    		// The summary is written before removal, so a preference that stays on screen always
    		// shows the current region.
    		if(!wifiPrivacyConfig.isAllowManageServerLocation()){
    			rootPreferences.removePreference(serverRegionPreference);
        	}
		}
	}
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
    	super.onSharedPreferenceChanged(sharedPreferences, key);
    	
    	// Keys are compared case-insensitively. The second branch copies a UI list change into the
    	// store; if that write reaches this listener, the third branch rebuilds the list from the
    	// stored boolean, which matches what was just written.
    	if(key.equalsIgnoreCase(PreferenceKey.DCP_SERVER_REGION.getKey()))
    	{
    		updateServerRegionSummary();
    	}
    	else if(key.equalsIgnoreCase(PROTECT_SECURE_WIFIS_SETTING))
    	{
    		onUIProtectSecureWifiSettingChanged();
    	}
    	else if(key.equalsIgnoreCase(PreferenceKey.PROTECT_SECURE_WIFIS.getKey()))
    	{
    		onProtectSecureWifiSettingChanged();
    	}
    }
    
    /**
     * Passes null and two false flags to the base task; their meaning is set by StatsRefreshTask.
     */
    protected final class MonthlyStatsTask extends UIHelper.StatsRefreshTask
    {   
    	public MonthlyStatsTask(Context context, Logger logger, SettingsStore moboSharedPrefs, DataUsageDataSourceFactory dataUsageDataSourceFactory, ObjectStoreManager objectStoreManager, CacheUsageTracker cacheUsage)
    	{
    		super(context, logger, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, null, false, false, cacheUsage);
    	}
    	
    	/**
    	 * Ignores the result and only redraws the secured-session count.
    	 */
    	@Override
        protected final void onPostExecute(final Object dummy) 
    	{	
    		updateSecuredCount();
    	}	
    }

    /**
     * Returns the secure Wi-Fi config loaded in onCreate, null before it.
     */
    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }
}
