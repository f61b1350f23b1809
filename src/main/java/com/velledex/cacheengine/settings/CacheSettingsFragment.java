/*
 * Builds the settings screen for the caching proxy engine on top of the framework
 * PreferenceFragment. onActivityCreated injects dependencies, inflates the settingsfragment XML
 * into a named shared-preferences file, copies current values from SettingsStore into the widgets,
 * attaches change and click listeners, and removes entries that do not apply. onResume and onPause
 * register and unregister the state receiver, the event bus observer and the shared-preferences
 * listener as a pair. onSharedPreferenceChanged dispatches on the changed key to the update
 * helpers, which refresh summaries and push values into the proxy server, network info provider,
 * logger and other injected services. A hidden developer category is shown only after repeated
 * taps or a config flag.
 */
package com.velledex.cacheengine.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.velledex.billing.google.BaseBillingProvider;
import com.velledex.billing.google.GooglePlayBillingProvider;
import com.velledex.cache.CacheAllocator;
import com.velledex.cache.EventBus;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.usage.aggregation.DataUsageAggregator;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheLifecycleHelper;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.EventListenerAdapter;
import com.velledex.cacheengine.manager.CacheConfigSource;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.YesNoPreference;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.events.BillingEvent;
import com.velledex.common.billing.model.InAppPurchase;
import com.velledex.common.billing2.BillingResponse;
import com.velledex.common.billing2.LicenseManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.source.NetworkAccessPointDataSource;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.logging.LogLevel;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.ProxyBufferSizes;
import com.velledex.proxyserver.ProxyDebugConfig;
import com.velledex.proxyserver.ProxyServer;
import com.velledex.resources.R;
import com.velledex.settings.Callback;
import com.velledex.settings.DateFormatter;
import com.velledex.settings.DebugFlags;
import com.velledex.settings.ProxyMode;
import com.velledex.settings.FileCopier;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.OverlayNotifier;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Acts as its own shared-preferences listener, engine command listener and billing callback. Most
 * widgets are kept non-persistent while they are seeded, so SettingsStore stays the source of the
 * shown values. Several edit fields use stub keys whose text is parsed and copied into typed
 * SettingsStore entries.
 */
public class CacheSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        CommandListener,
        BillingEvent {
    @Inject protected SettingsStore settingsStore;
    @Inject protected PauseListener pauseListener;
    @Inject protected DataUsageDataSourceFactory dataUsageDataSourceFactory;
    @Inject protected EventBus eventBus;
    @Inject protected DomainBlacklist blockedSitesManager;
    @Inject protected TelephonyManager2 dataManager;
    @Inject protected ProductManagerFactory configHolder;
    @Inject protected ServiceManagerState stateProvider;

    /**
     * Checked for null before use in onBillingSetupFinished and onStop; neither method creates it.
     */
    ProductManager billing;
    /**
     * Wraps this fragment so that event bus events reach it; built in onActivityCreated,
     * registered in onResume and unregistered in onPause.
     */
    protected EventListenerAdapter stateObserver;

    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(CacheSettingsFragment.class.getName());

    @Inject protected ObjectStoreManager objectStoreManager;
    @Inject protected NetworkInfoProvider networkInfoProvider;
    @Inject protected ProxyServer proxyServer;
    @Inject protected NetworkMonitor wifiProxyController;
    @Inject protected CacheManager cacheManager;

    /**
     * Created in onActivityCreated and registered with its own intentFilter in onResume, so
     * onResume relies on onActivityCreated having run first.
     */
    private CacheStateReceiver stateReceiver = null;
    /**
     * Cached copy of PROXY_STATE, refreshed on every updateSaveToSdSummary call; only values 0 and
     * 1 let the save-to-SD checkbox be changed.
     */
    private int proxyState = -1;
    /**
     * Tap counter for the developer-mode entry; it is written to SettingsStore only once it
     * reaches 9, so counts below 8 are lost when the fragment is recreated.
     */
    private int devModeClicks = 0;

    /**
     * Wires a one-shot yes/no action: the preference is made non-persistent so confirming never
     * stores a value, and a missing key is skipped without error.
     */
    private static void bindYesNoListener(PreferenceScreen preferenceScreen, String key, OnPreferenceChangeListener listener) {
        YesNoPreference yesNoPref = (YesNoPreference) preferenceScreen.findPreference(key);
        if (yesNoPref != null) {
            yesNoPref.setPersistent(false);
            yesNoPref.setOnPreferenceChangeListener(listener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getActivity().getApplicationContext()).getComponent()).inject(this);
        stateObserver = new EventListenerAdapter(this);
        // Setting the shared-preferences name before addPreferencesFromResource makes the inflated
        // preferences read and write that file; setDefaultValues with readAgain true fills in XML
        // defaults only for keys the file does not already hold.
        if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
            PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, 0,
                    R.xml.settingsfragment, true);
        }
        addPreferencesFromResource(R.xml.settingsfragment);
        final int SDK_MIN_VERSION=18;
        int sdkVersion = Build.VERSION.SDK_INT;

        PreferenceScreen screen = getPreferenceScreen();
        // Kept in a local so entries can be removed from it below and so the whole category can be
        // removed from or added back to the screen by the developer-mode logic.
        PreferenceCategory devCategory = (PreferenceCategory) screen.findPreference("pref_cat_dev");

        CheckBoxPreference cb = (CheckBoxPreference) screen.findPreference(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW.getKey());
        // The setPersistent(false), set value, setPersistent(true) sequence shows the
        // SettingsStore value in the widget without writing it back through the preference; later
        // user edits persist normally.
        cb.setPersistent(false);
        cb.setChecked(settingsStore.getBoolean(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW));
        cb.setPersistent(true);

        Preference pref = screen.findPreference(PreferenceKey.CACHE_PERCENT.getKey());
        // The config-supplied percentage is only the widget default; it applies when the
        // shared-preferences file has no value for this key.
        int defaultPercent = MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault();
        pref.setDefaultValue(defaultPercent);

        EditTextPreference edittxt = (EditTextPreference) screen.findPreference(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
        edittxt.setPersistent(false);
        // The kbps string is shown both as summary and as text; an empty string here is
        // meaningful, see the THROTTLING_MAX_KBPS_OVERRIDE branch of onSharedPreferenceChanged.
        String kbps = settingsStore.getString(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE);
        edittxt.setSummary(kbps);
        edittxt.setPersistent(false);
        edittxt.setText(kbps);
        edittxt.setPersistent(true);

        CheckBoxPreference wifi_compress = (CheckBoxPreference) screen.findPreference(PreferenceKey.ALLOW_WIFI_COMPRESSION.getKey());
        wifi_compress.setPersistent(false);
        wifi_compress.setChecked(settingsStore.getBoolean(PreferenceKey.ALLOW_WIFI_COMPRESSION));
        wifi_compress.setPersistent(true);

        CheckBoxPreference show_user_activity = (CheckBoxPreference) screen.findPreference(PreferenceKey.DISPLAY_USER_ACTIVITY.getKey());
        show_user_activity.setPersistent(false);
        show_user_activity.setChecked(settingsStore.getBoolean(PreferenceKey.DISPLAY_USER_ACTIVITY));
        show_user_activity.setPersistent(true);

        CheckBoxPreference wifiLoadBalEnable = (CheckBoxPreference) screen.findPreference(PreferenceKey.WIFI_LOADBAL_ENABLED.getKey());
        wifiLoadBalEnable.setPersistent(false);
        wifiLoadBalEnable.setChecked(settingsStore.getBoolean(PreferenceKey.WIFI_LOADBAL_ENABLED));
        wifiLoadBalEnable.setPersistent(true);

        CheckBoxPreference wifiLoadBalRoaming = (CheckBoxPreference) screen.findPreference(PreferenceKey.WIFI_LOADBAL_ROAMING.getKey());
        wifiLoadBalRoaming.setPersistent(false);
        wifiLoadBalRoaming.setChecked(settingsStore.getBoolean(PreferenceKey.WIFI_LOADBAL_ROAMING));
        wifiLoadBalRoaming.setPersistent(true);

        // Declared as Preference but cast to EditTextPreference for setText, so the XML entry
        // under this key must be an edit field.
        Preference wifiLoadBalPercent = screen.findPreference(PreferenceKey.WIFI_LOADBAL_PERCENT.getKey());
        wifiLoadBalPercent.setPersistent(false);
        ((EditTextPreference) wifiLoadBalPercent).setText(settingsStore.getString(PreferenceKey.WIFI_LOADBAL_PERCENT));
        wifiLoadBalPercent.setPersistent(true);

        CheckBoxPreference wifirssiAutoSwitch = (CheckBoxPreference) screen.findPreference(PreferenceKey.WIFI_RSSI_AUTOSWITCH.getKey());
        wifirssiAutoSwitch.setPersistent(false);
        wifirssiAutoSwitch.setChecked(settingsStore.getBoolean(PreferenceKey.WIFI_RSSI_AUTOSWITCH));
        wifirssiAutoSwitch.setPersistent(true);

        CheckBoxPreference forceBondSwitch = (CheckBoxPreference) screen.findPreference(PreferenceKey.BOND_SWITCH_RESETHANDLERS.getKey());
        forceBondSwitch.setPersistent(false);
        forceBondSwitch.setChecked(settingsStore.getBoolean(PreferenceKey.BOND_SWITCH_RESETHANDLERS));
        forceBondSwitch.setPersistent(true);

        //MMC stuff
        updateMmcAddressSummary();

        // The interval lives in SettingsStore as a long under MMC_REQUEST_INTERVAL; this edit
        // field uses the separate string key and its text is parsed back into the long in
        // onSharedPreferenceChanged.
        EditTextPreference mmcIntervalOverride = (EditTextPreference) screen.findPreference(PreferenceKey.MMC_REQUEST_INTERVAL_STRING.getKey());
        String mmcIntervalMs = Long.toString(settingsStore.getLong(PreferenceKey.MMC_REQUEST_INTERVAL));
        mmcIntervalOverride.setSummary(mmcIntervalMs);
        mmcIntervalOverride.setPersistent(false);
        mmcIntervalOverride.setText(mmcIntervalMs);
        mmcIntervalOverride.setPersistent(true);

        EditTextPreference doubletapMinRSSI = (EditTextPreference) screen.findPreference(PreferenceKey.DOUBLE_TAP_MINRSSI.getKey());
        String minRSSI = settingsStore.getString(PreferenceKey.DOUBLE_TAP_MINRSSI);
        doubletapMinRSSI.setSummary(minRSSI);
        // Left non-persistent: the change listener stores the value itself through
        // applyValidatedPreference and returns whether the edit is accepted.
        doubletapMinRSSI.setPersistent(false);
        doubletapMinRSSI.setText(minRSSI);
        doubletapMinRSSI.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Parsing happens in applyValidatedPreference and the callback only range-checks;
                // a thrown exception rejects the edit and its message is toasted. For example
                // "-60" passes, while "-95" fails the lower bound and "-30" the upper bound.
                return applyValidatedPreference(PreferenceKey.DOUBLE_TAP_MINRSSI, (String) newValue,
                        new Callback() {
                            @Override
                            public void callback(Object param) {
                                int rssi = (Integer) param;
                                if (rssi > -40 || rssi < -90) {
                                    throw new IllegalArgumentException("Invalid RSSI, must be -40 <= RSSI <= -90");
                                }
                            }
                        });
            }
        });

        // Stub keys exist only in the preference file; onSharedPreferenceChanged parses their text
        // into the integer DOUBLE_TAP_GOOD_WIFI_*_THRESHOLD entries of SettingsStore.
        EditTextPreference gcbThreshold = (EditTextPreference) screen.findPreference("doubletap_good_wifi_connections_threshold_stub");
        String gcbThresholdString = String.valueOf(settingsStore.getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
        gcbThreshold.setSummary(gcbThresholdString);
        gcbThreshold.setPersistent(false);
        gcbThreshold.setText(gcbThresholdString);
        gcbThreshold.setPersistent(true);

        EditTextPreference gcreadThreshold = (EditTextPreference) screen.findPreference("doubletap_good_wifi_reads_threshold_stub");
        String gcreadThresholdString = String.valueOf(settingsStore.getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
        gcreadThreshold.setSummary(gcreadThresholdString);
        gcreadThreshold.setPersistent(false);
        gcreadThreshold.setText(gcreadThresholdString);
        gcreadThreshold.setPersistent(true);

        CheckBoxPreference forceAllCellular = (CheckBoxPreference) screen.findPreference(PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC.getKey());
        forceAllCellular.setPersistent(false);
        forceAllCellular.setChecked(settingsStore.getBoolean(PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC));
        forceAllCellular.setPersistent(true);

        EditTextPreference vpnMTU = (EditTextPreference) screen.findPreference(PreferenceKey.VPN_MTU.getKey());
        String vpnMTUString = settingsStore.getString(PreferenceKey.VPN_MTU);
        vpnMTU.setSummary(vpnMTUString);
        // Non-persistent like the RSSI field, so only a value that passes validation reaches
        // SettingsStore.
        vpnMTU.setPersistent(false);
        vpnMTU.setText(vpnMTUString);
        vpnMTU.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object newValue) {
                return applyValidatedPreference(PreferenceKey.VPN_MTU, (String) newValue,
                        new Callback() {
                            @Override
                            public void callback(Object param) {
                                int localMTU = (Integer) param;
                                // x & (x - 1) clears the lowest set bit, so the result is zero
                                // only for powers of two and for zero. For example 4096 & 4095 is
                                // 0, but 1500 & 1499 is not, so 1500 fails here before the range
                                // test runs.
                                boolean isPower2 = (localMTU & (localMTU - 1)) == 0;
                                if (!isPower2) {
                                    throw new IllegalArgumentException("Invalid MTU, must be power of 2");
                                }
                                else if ((localMTU < 1500) || (localMTU > ProxyBufferSizes.getMaxMtu())) {
                                    throw new IllegalArgumentException("Invalid MTU, must be 1500 <= MTU <= " + ProxyBufferSizes.getMaxMtu());
                                }
                            }
                        });
            }
        });

        // Writes SettingsStore itself, then switches per-app statistics in the proxy server and
        // the static aggregator flag together so the two stay in step.
        OnPreferenceChangeListener listener = new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference arg0, Object newValue) {
                settingsStore.setBoolean(PreferenceKey.STATS_BY_APP, (Boolean) newValue);
                logger.info(PreferenceKey.STATS_BY_APP.getKey() + " new value=" + newValue);
                if ((Boolean) newValue) {
                    proxyServer.setStatsByApp(true);
                    DataUsageAggregator.useBrowserAppKeys = true;
                } else {
                    proxyServer.setStatsByApp(false);
                    DataUsageAggregator.useBrowserAppKeys = false;
                }
                return true;
            }
        };

        final SettingsStore settings = settingsStore;
        final PreferenceKey settingName = PreferenceKey.STATS_BY_APP;
        // Config default used only when STATS_BY_APP has never been stored in SettingsStore.
        boolean defaultPerAppStatsEnabled = MoboConfigInstance.get().getGlobal().isUseProcReader();

        CheckBoxPreference appStatPref = (CheckBoxPreference) screen.findPreference(settingName.getKey());

        if (appStatPref != null) {
            // Non-persistent, so the listener above is the only path by which a change reaches
            // SettingsStore.
            appStatPref.setPersistent(false);
            appStatPref.setOnPreferenceChangeListener(listener);
            if (!settings.isSet(settingName)) {
                appStatPref.setChecked(defaultPerAppStatsEnabled);
            }
        } else {
            logger.error("Invalid preference specified: " + settingName);
        }

        // Only a positive answer acts; this listener itself reports a non-empty status message
        // from pauseListener as a failure and does nothing else.
        bindYesNoListener(screen, PreferenceKey.CACHE_CLEAR_FLAG.getKey(), new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (((Boolean) newValue)) {
                    String statusMessage = pauseListener.getStatusMessage();
                    if (statusMessage.length() > 0) {
                        CacheUtilities.reportFailure(statusMessage, getActivity());
                    }
                }

                return true;
            }
        });

        bindYesNoListener(screen, PreferenceKey.CLEAR_BLOCKED_SITES.getKey(), new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (((Boolean) newValue)) {
                    // Empties the blocked-domain list on confirmation; answering no leaves it
                    // untouched.
                    blockedSitesManager.clear();
                }

                return true;
            }
        });

        bindYesNoListener(screen, PreferenceKey.COPY_APPDATA.getKey(), new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (((Boolean) newValue)) {
                    try {
                        // Copies files whose names match the .db regular expression from the
                        // database directory into the app's external files directory and gets back
                        // how many were copied.
                        int count = FileCopier.copyMatching(AppDirectories.DATABASE_DIR.toString(), ".*\\.db", getActivity()
                                .getExternalFilesDir(null).getAbsolutePath());
                        // Zero copies is reported as an error dialog naming the directory and
                        // pattern searched, since nothing else signals an empty match.
                        if (count == 0) {
                            OverlayNotifier.showErrorDialog(getActivity(), "Copy failed", "No files found matching: "
                                    + AppDirectories.DATABASE_DIR.toString() + "/" + ".*\\.db", R.string.ok, false);
                        }
                    } catch (AgentNotFoundException e) {
                        OverlayNotifier.showErrorDialog(getActivity(), "Copy failed", e.getMessage(), R.string.ok, false);
                    }
                }

                return true;
            }
        });

        bindYesNoListener(screen, PreferenceKey.TRACE_DUMP.getKey(), new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (((Boolean) newValue)) {
                    try {
                        // Each dump gets a timestamped name under USER_DIR/logs, so repeated dumps
                        // do not overwrite each other.
                        String filename = AppDirectories.USER_DIR.getPath() + "/logs/"
                                + "tracedump-" + DateFormatter.formatDate(System.currentTimeMillis(), "yyyy-MM-dd-HHmmss") + ".txt";
                        DebugFlags.dumpTrace(filename);
                        Toast.makeText(getActivity(), "Saved: " + filename, Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }
        });

        bindYesNoListener(screen, "resend_network_access_point_mmc", new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (((Boolean) newValue)) {
                    NetworkAccessPointDataSource na = dataUsageDataSourceFactory.getNetworkAccessPointDataSource();
                    try {
                        // Clearing the posted marks first makes postToMmc send every network
                        // access point again; any exception from either call is shown as a toast.
                        na.clearPosted();
                        na.postToMmc();
                        Toast.makeText(getActivity(), "Cleared Network Access Point posted to MMC", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            }
        });

        // Only constructed here; registration waits for onResume so it is active only while the
        // screen is visible.
        stateReceiver = new CacheStateReceiver(this);

        // A null external files directory means no place to save to, so the save-to-SD checkbox is
        // removed instead of summarised.
        if (getActivity().getExternalFilesDir(null) != null) {
            updateSaveToSdSummary();
        } else {
            //remove the save to sd setting
            devCategory.removePreference(((CheckBoxPreference) findPreference("savetosd")));
        }

        updateDebugModeSummary();
        updateLogLevel();

        updateDuplicateResponse();

        updateOptimizeSummary();
        updateDcpRegionSummary();

        // Runs after the default applied above, so the checkbox shows whatever
        // settingsStore.getBoolean returns; setChecked does not call the change listener, so the
        // proxy server is not updated here.
        CheckBoxPreference statsByAppPref = (CheckBoxPreference) findPreference(PreferenceKey.STATS_BY_APP.getKey());
        statsByAppPref.setChecked(settingsStore.getBoolean(PreferenceKey.STATS_BY_APP));

        updateDnsSummary();

        // isChromeDcpSupported returns false in this class, so the entry is removed unless a
        // subclass overrides it.
        if (isChromeDcpSupported()) {
            updateChromeDcpCaching();
        } else {
            devCategory.removePreference(findPreference(PreferenceKey.CHROME_DCP_CACHING_ENABLE.getKey()));
        }

        // When disabling is not allowed the global-proxy checkbox is removed from the developer
        // category altogether.
        if (!settingsStore.getBoolean(PreferenceKey.ALLOW_DISABLE)) {
            devCategory.removePreference(findPreference(PreferenceKey.PROXY_USE_GLOBALPROXY.getKey()));
        }
        else {
            // the global proxy setting is switched off and locked below API 18
            if(sdkVersion < SDK_MIN_VERSION) {
                CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(PreferenceKey.PROXY_USE_GLOBALPROXY.getKey());
                checkBox.setChecked(false);
                checkBox.setEnabled(false);
            }
        }

        // The same local is reused for the bandwidth overlay checkbox below; both use a fresh
        // listener from createPurchaseListener.
        CheckBoxPreference cpref = (CheckBoxPreference) screen.findPreference(PreferenceKey.DOUBLE_TAP.getKey());
        if (null != cpref) {
            cpref.setPersistent(false);
            // A change to DOUBLE_TAP also reaches onSharedPreferenceChanged, which enables or
            // disables the network monitor.
            cpref.setChecked(settingsStore.getBoolean(PreferenceKey.DOUBLE_TAP));
            cpref.setPersistent(true);


            // Turning the option on asks for the overlay permission the overlay needs. The listener
            // returns true, so the checkbox flips whatever the answer.
            cpref.setOnPreferenceChangeListener(createPurchaseListener());
        }

        cpref = (CheckBoxPreference) screen.findPreference(PreferenceKey.SHOW_BANDWIDTH_OVERLAY.getKey());

        if (null != cpref) {
            cpref.setPersistent(false);
            cpref.setChecked(settingsStore.getBoolean(PreferenceKey.SHOW_BANDWIDTH_OVERLAY));
            cpref.setPersistent(true);

            cpref.setOnPreferenceChangeListener(createPurchaseListener());
        }

        // The threshold is an int in SettingsStore and is shown as text in the stub edit field
        // below.
        updateWifiThresholdSummary();

        Preference wifiLoadbalWifiThreshold = findPreference("wifi_loadbal_wifithreshold_stub");
        ((EditTextPreference) wifiLoadbalWifiThreshold).setText("" + settingsStore.getInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD));

        CheckBoxPreference notifyOpprtunisticWifi = (CheckBoxPreference) screen.findPreference(PreferenceKey.NOTIFY_OPEN_WIFI.getKey());
        notifyOpprtunisticWifi.setPersistent(false);
        notifyOpprtunisticWifi.setChecked(settingsStore.getBoolean(PreferenceKey.NOTIFY_OPEN_WIFI));
        notifyOpprtunisticWifi.setPersistent(true);

        Preference developerMode = findPreference(PreferenceKey.DEVELOPER_MODE.getKey());

        // Limited mode removes per-app statistics from the developer category, which keeps the
        // listener attached above from ever firing.
        if (proxyServer.isLimitedMode()) {
            devCategory.removePreference(findPreference(PreferenceKey.STATS_BY_APP.getKey()));
        }

        // A stored value above 8 can only come from the click handler below, which saves 9 when
        // unlocking, so this restores the unlocked state on later visits.
        devModeClicks = settingsStore.getInt(PreferenceKey.DEVELOPER_MODE);
        if (devModeClicks > 8) {
            // Setting the config flag here before the check below keeps the developer category on
            // screen for an already unlocked user.
            MoboConfigInstance.get().getGlobal().setShowHiddenSettings(true);
            screen.removePreference(developerMode);
        }

        // Removing the category here does not lose it: the click handler keeps the reference and
        // adds it back after the eighth tap.
        if (MoboConfigInstance.get().getGlobal().isShowHiddenSettings() == false) {
            screen.removePreference(devCategory);
        }

        // isDnsSupported returns false in this class, so the safe-DNS entry is removed unless a
        // subclass overrides it.
        if (!isDnsSupported()) {
            Preference dnsPref = devCategory.findPreference(PreferenceKey.DNS_USE_SAFE_DNS.getKey());

            if (dnsPref != null) {
                devCategory.removePreference(dnsPref);
            }
        }

        // tapping the developer mode entry eight times unlocks the developer category
        developerMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Capping at 8 keeps the count from running past the unlock value while the entry
                // is still on screen.
                if (devModeClicks < 8) {
                    devModeClicks++;
                }

                // Toasts for taps 5 to 7 only, counting down: the fifth tap says 3 away and the
                // seventh says 1 away.
                if (devModeClicks > 4 && devModeClicks < 8) {
                    Toast.makeText(getActivity(), "You are now " + (8 - devModeClicks) + " away from unlocking dev options.",
                            Toast.LENGTH_SHORT).show();
                }

                if (devModeClicks == 8) {
                    // Bumping to 9 both stops this block from running again and produces the
                    // stored value that onActivityCreated treats as unlocked.
                    devModeClicks++;
                    settingsStore.setInt(PreferenceKey.DEVELOPER_MODE, devModeClicks);
                    screen.removePreference(developerMode);
                    screen.addPreference(devCategory);
                }

                return true;
            }
        });

        // Runs last so the save-to-SD summary reflects the PROXY_STATE read after all earlier
        // setup.
        updateSaveToSdSummary();
    }

    /**
     * Returns a new listener per call; it asks the cache manager for the overlay permission only
     * when the box is being checked and always accepts the change.
     */
    private OnPreferenceChangeListener createPurchaseListener() {
        return new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    cacheManager.requestOverlayPermission(getActivity());
                }

                return true;
            }
        };
    }

    private void updateOptimizeSummary() {
        // The config level is a string parsed to an int; it only becomes the widget default and
        // does not override a stored level.
        int defaultvalue = Integer.valueOf(MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel());
        Preference optimizeLevel = findPreference(PreferenceKey.OPTIMIZATION_LEVEL.getKey());
        optimizeLevel.setDefaultValue(defaultvalue);

        String s = settingsStore.getString(PreferenceKey.OPTIMIZATION_LEVEL);
        // A non-numeric stored level makes Integer.valueOf throw NumberFormatException, so
        // OPTIMIZATION_LEVEL must hold digits.
        int ivalue = Integer.valueOf(s);

        // Only 0, 1 and 7 have their own labels; every other number, for example 3, is summarised
        // as Standard.
        switch (ivalue) {
            case 0:
                optimizeLevel.setSummary("None");
                break;
            case 1:
                optimizeLevel.setSummary("Minimum");
                break;
            case 7:
                optimizeLevel.setSummary("Maximum");
                break;
            default:
                optimizeLevel.setSummary("Standard");
                break;
        }
    }

    private void updateCacheSummary() {
        // Either a null state or a null allocator leaves the existing summary unchanged.
        CacheConfigSource source = pauseListener.getState();
        if (source != null) {
            CacheAllocator allocator = source.getStatus();

            PreferenceScreen screen = getPreferenceScreen();
            Preference cacheSummary = screen.findPreference(PreferenceKey.CACHE_PERCENT.getKey());

            if (cacheSummary != null) {
                if (allocator != null) {
                    // Byte counts are divided by 1048576 with integer division, so 524288000
                    // allocated bytes shows as 500MB and 1572864 used bytes shows as 1MB.
                    cacheSummary.setSummary(String.format("%s%%, %dMB allocated, %dMB used",
                            settingsStore.getInt(PreferenceKey.CACHE_PERCENT),
                            allocator.getAllocatedBytes() / (1024 * 1024),
                            allocator.getUsedBytes() / (1024 * 1024)));
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called before the receiver is registered so the enabled state of the ENABLED checkbox
        // matches the current engine state from the start.
        onStateChanged(getActivity(), stateProvider.getState());
        getActivity().registerReceiver(stateReceiver, stateReceiver.intentFilter);
        // Done on every resume, so the helper sees the settings screen each time it comes to the
        // foreground.
        CacheLifecycleHelper.INSTANCE.register(getActivity(), settingsStore);
        boolean active = settingsStore.getBoolean(PreferenceKey.PROXY_USE_GLOBALPROXY);
        // Sends the stored global-proxy flag each time the screen resumes; the same command is
        // sent again whenever the flag changes while visible.
        ServiceManager.sendNetworkCommand(getActivity(), active);
        CheckBoxPreference enable = (CheckBoxPreference) findPreference(PreferenceKey.ENABLED.getKey());
        // The enabled flag can change while the screen is hidden, so the checkbox is refreshed
        // from SettingsStore rather than from its own saved value.
        enable.setChecked(settingsStore.getBoolean(PreferenceKey.ENABLED));
        updateCacheSummary();
        eventBus.register(stateObserver);
        // Registered last and removed in onPause, so edits made by the seeding code in
        // onActivityCreated never reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        try {
            // Any exception while unregistering is swallowed so the rest of onPause still runs and
            // super.onPause is always reached.
            CacheUtilities.safeUnregisterReceiver(getActivity(), stateReceiver);
        } catch (Exception ex) {
        }
        eventBus.unregister(stateObserver);
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        logger.warn("TESTEST pref: " + key);
        // Keys are matched case-insensitively except wifi_loadbal_wifithreshold_stub, which uses
        // exact equals; only the first matching branch runs.
        if (key.equalsIgnoreCase(PreferenceKey.SAVE_TO_SDCARD.getKey())) {
            updateSaveToSdSummary();
        } else if (key.equalsIgnoreCase("debug_mode")) {
            updateDebugModeSummary();
        } else if (key.equalsIgnoreCase("log_level")) {
            updateLogLevel();
        } else if (key.equalsIgnoreCase(PreferenceKey.DUPLICATE_RESPONSE.getKey())) {
            updateDuplicateResponse();
        } else if (key.equalsIgnoreCase(PreferenceKey.PROXY_USE_GLOBALPROXY.getKey())) {
            ServiceManager.sendNetworkCommand(getActivity(), prefs.getBoolean(key, false));
        } else if (key.equalsIgnoreCase(PreferenceKey.CACHE_PERCENT.getKey())) {
            updateCacheSummary();
        } else if (key.equalsIgnoreCase(PreferenceKey.GUI_PER_SITE_SHOWING.getKey())) {
            logger.info("Show per-site UI? "
                    + prefs.getBoolean(PreferenceKey.GUI_PER_SITE_SHOWING.getKey(), MoboConfigInstance.get().getGlobal()
                    .isPerSiteShowing()));
        } else if (key.equalsIgnoreCase(PreferenceKey.ENABLE_ON_REBOOT.getKey())) {
            logger.info("Enable on reboot? " + prefs.getBoolean(PreferenceKey.ENABLE_ON_REBOOT.getKey(), true));
        } else if (key.equalsIgnoreCase(PreferenceKey.CHROME_DCP_CACHING_ENABLE.getKey())) {
            updateChromeDcpCaching();
        } else if (key.equalsIgnoreCase(PreferenceKey.DCP_SERVER_REGION.getKey())) {
            updateDcpRegionSummary();
        } else if (key.equalsIgnoreCase(PreferenceKey.OPTIMIZATION_LEVEL.getKey())) {
            updateOptimizeSummary();
        } else if (key.equalsIgnoreCase(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey())) {
            // Summary and text are both reloaded from SettingsStore, which may differ from what
            // the user typed.
            EditTextPreference kbpsPref = (EditTextPreference) findPreference(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
            String kbps = settingsStore.getString(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE);
            kbpsPref.setSummary(kbps);
            kbpsPref.setText(kbps);
            // An empty override raises CLEAR_MAX_KBPS; a non-empty one leaves that flag as it is.
            if (kbps.length() == 0) {
                settingsStore.setBoolean(PreferenceKey.CLEAR_MAX_KBPS, true);
            }
        } else if (key.equalsIgnoreCase(PreferenceKey.WIFI_LOADBAL_PERCENT.getKey())) {
            EditTextPreference wifiLoadbalPercentPref = (EditTextPreference) findPreference(PreferenceKey.WIFI_LOADBAL_PERCENT.getKey());
            wifiLoadbalPercentPref.setText(settingsStore.getString(PreferenceKey.WIFI_LOADBAL_PERCENT));
        } else if (key.equalsIgnoreCase(PreferenceKey.DNS_USE_SAFE_DNS.getKey()) || key.equalsIgnoreCase(PreferenceKey.DNS_SAFE_DNS_LEVEL.getKey())) {
            updateDnsSummary();
        } else if (key.equalsIgnoreCase(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING.getKey())) {
            // Turning purchasing on clears LICENSE_ACTIVE. Turning it off leaves the licence state to
            // the licence flow: a setting never marks the licence active.
            if (settingsStore.getBoolean(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING)) {
                settingsStore.setBoolean(PreferenceKey.LICENSE_ACTIVE, false);
            }
        } else if (key.equalsIgnoreCase(PreferenceKey.MMC_ADDRESS.getKey())) {
            logger.warn("TESTEST onmmcAddressChanged.");
            // reset agent
            String msg = "Re-registering with MMC...";
            try {
                // Resets the agent preferences with an empty argument; an IllegalStateException
                // from this call only changes the message shown in the dialog.
                objectStoreManager.getPreferencesManager().getActualPreferences().reset("");
            } catch (IllegalStateException ise) {
                msg = "The mmc address was changed in the shared prefs, "
                        + "but the Agent GUID could not be reset. Enable the client and try again.";
            }
            updateMmcAddressSummary();

            // The dialog is shown whether or not the reset succeeded, carrying either the
            // re-registering notice or the failure text.
            AlertDialog ad = new AlertDialog.Builder(getActivity()).create();
            ad.setTitle("Alert");
            ad.setMessage(msg);

            ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();

        } else if (key.equalsIgnoreCase(PreferenceKey.WIFI_RSSI_AUTOSWITCH.getKey())) {
            //need to request write settings permission
            requestWriteSettingsPermission();
        } else if (key.equalsIgnoreCase(PreferenceKey.WIFI_LOADBAL_ENABLED.getKey())) {
            //need to request write settings permission
            requestWriteSettingsPermission();
        } else if (key.equalsIgnoreCase(PreferenceKey.DOUBLE_TAP.getKey())) {
            boolean enabled = prefs.getBoolean(key, false);
            // Reads the new value from the shared preferences rather than SettingsStore and passes
            // it straight to the network monitor.
            wifiProxyController.setEnabled(enabled);
        } else if (key.equalsIgnoreCase("doubletap_good_wifi_connections_threshold_stub")) {
            EditTextPreference threshold = (EditTextPreference) findPreference("doubletap_good_wifi_connections_threshold_stub");
            if (threshold != null) {
                try {
                    // Non-numeric text such as "abc" throws, the toast shows the raw text, and the
                    // stored threshold is left unchanged.
                    int value = Integer.parseInt(threshold.getText());
                    settingsStore.setInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD, value);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Invalid value: " + threshold.getText() + " error: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
            // Text and summary are always rewritten from SettingsStore, so after a rejected entry
            // the field shows the last valid threshold again.
            String val = String.valueOf(settingsStore.getString(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
            threshold.setText(val);
            threshold.setSummary(val);
        } else if (key.equalsIgnoreCase("doubletap_good_wifi_reads_threshold_stub")) {
            EditTextPreference threshold = (EditTextPreference) findPreference("doubletap_good_wifi_reads_threshold_stub");
            if (threshold != null) {
                try {
                    int value = Integer.parseInt(threshold.getText());
                    settingsStore.setInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD, value);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Invalid value: " + threshold.getText() + " error: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
            String val = String.valueOf(settingsStore.getString(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
            threshold.setText(val);
            threshold.setSummary(val);
        } else if (key.equalsIgnoreCase(PreferenceKey.MMC_REQUEST_INTERVAL_STRING.getKey())) {
            EditTextPreference mmcInterval = (EditTextPreference) findPreference(PreferenceKey.MMC_REQUEST_INTERVAL_STRING.getKey());
            try {
                // A valid number is stored as the long interval and the override flag is raised;
                // invalid text only toasts, and the lines below restore the stored interval.
                long value = Long.parseLong(mmcInterval.getText());
                settingsStore.setLong(PreferenceKey.MMC_REQUEST_INTERVAL, value);
                settingsStore.setBoolean(PreferenceKey.MMC_REQUEST_INTERVAL_OVERRIDDEN, true);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Invalid MMC interval: " + mmcInterval.getText(), Toast.LENGTH_SHORT).show();
            }
            String val = Long.toString(settingsStore.getLong(PreferenceKey.MMC_REQUEST_INTERVAL));
            mmcInterval.setText(val);
            mmcInterval.setSummary(val);
        } else if (key.equals("wifi_loadbal_wifithreshold_stub")) {
            EditTextPreference wifiStartLBwifiThresholdSummary = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
            try {
                // A non-numeric value is only logged; the summary is refreshed only on success,
                // and the field keeps whatever text was entered.
                Integer wifithreshold = Integer.valueOf(wifiStartLBwifiThresholdSummary.getText());
                settingsStore.setInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD, wifithreshold);
                updateWifiThresholdSummary();
            } catch (NumberFormatException e) {
                logger.error("Invalid value " + e.getMessage());
            }
        } else if (key.equalsIgnoreCase(PreferenceKey.BP_QUERY_INTERVAL_STRING.getKey())) {
            EditTextPreference mmcInterval = (EditTextPreference) findPreference(PreferenceKey.BP_QUERY_INTERVAL_STRING.getKey());
            try {
                // Same parse-store-override pattern as the MMC interval, here for
                // BP_QUERY_INTERVAL and its override flag.
                long value = Long.parseLong(mmcInterval.getText());
                settingsStore.setLong(PreferenceKey.BP_QUERY_INTERVAL, value);
                settingsStore.setBoolean(PreferenceKey.BP_QUERY_INTERVAL_OVERRIDDEN, true);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Invalid MMC interval: " + mmcInterval.getText(), Toast.LENGTH_SHORT).show();
            }
            String val = Long.toString(settingsStore.getLong(PreferenceKey.BP_QUERY_INTERVAL));
            mmcInterval.setText(val);
            mmcInterval.setSummary(val);
        }
    }

    private void requestWriteSettingsPermission() {
        // Before API 23 no runtime check is made and nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = Settings.System.canWrite(this.getActivity());
            if (!permission) {

                AlertDialog ad = new AlertDialog.Builder(this.getActivity()).create();
                ad.setTitle("Alert");
                ad.setMessage("Please accept the WRITE_SETTINGS permission on the next screen and then come back to Settings and Toogle \"Enable\" off and on.");
                ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens the system screen for granting write-settings access to
                                // this package; the new-task flag is added before starting the
                                // activity.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                ad.show();
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResponse response) {
        // Does nothing unless billing has been set; each perpetual purchase from the matching
        // provider is consumed.
        if (billing != null) {
            for (LicenseManager l : billing.getBillingProviders()) {
                // The loop stops at the first provider that passes this type test, so at most one
                // provider's purchases are consumed.
                if (l.getClass().isInstance(GooglePlayBillingProvider.class)) {
                    for (InAppPurchase p : ((GooglePlayBillingProvider) l).queryPurchases(BaseBillingProvider.PERPETUAL_TYPE)) {
                        billing.consume(p);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Shuts billing down on every stop when present, matching the null check in
        // onBillingSetupFinished.
        if (billing != null) {
            billing.shutdown();
        }
    }

    @Override
    public void onCommand(Context context, int command, int code, String message) {
    }

    @Override
    public void onStateChanged(Context context, int state) {
        // Refreshes PROXY_STATE and the save-to-SD checkbox before adjusting the ENABLED checkbox.
        updateSaveToSdSummary();

        CheckBoxPreference preference = (CheckBoxPreference) findPreference(PreferenceKey.ENABLED.getKey());

        // States 2 and 3 grey out the ENABLED checkbox; every other state value, including unknown
        // ones, makes it tappable.
        switch (state) {
            case 2:
            case 3:
                preference.setEnabled(false);
                break;
            default:
                preference.setEnabled(true);
                break;
        }
    }

    private void updateMmcAddressSummary() {
        String address = settingsStore.getString(PreferenceKey.MMC_ADDRESS);
        // Throws ClassCastException if the XML entry under MMC_ADDRESS is not a ListPreference.
        ListPreference mmcAddressPref = (ListPreference) findPreference(PreferenceKey.MMC_ADDRESS.getKey());
        mmcAddressPref.setSummary(address);
    }

    private void updateWifiThresholdSummary() {
        int value = (int) settingsStore.getInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD);
        EditTextPreference wifiStartLBwifiThresholdSummary = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
        // Only the summary is set here; the field's text is set separately in onActivityCreated.
        wifiStartLBwifiThresholdSummary.setSummary("" + value);
    }

    /**
     * Parses newValue as an int, lets the callback validate it by throwing, and only then stores
     * the original string; any failure puts the last stored value back into text and summary and
     * toasts the exception message. The return value is what the change listener hands back to the
     * preference, so false rejects the edit. If no preference exists for the key, nothing is
     * stored and false is returned.
     */
    private boolean applyValidatedPreference(PreferenceKey key, String newValue, Callback<Integer> callback) {
        boolean changed = false;
        EditTextPreference pref = (EditTextPreference) findPreference(key.getKey());
        if (pref != null) {
            String updated = "";
            try {
                int intValue = Integer.parseInt(newValue);
                callback.callback(intValue);
                settingsStore.setString(key, newValue);
                updated = newValue;
                changed = true;
            } catch (Exception e) {
                updated = settingsStore.getString(key);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            pref.setText(updated);
            pref.setSummary(updated);
        }

        return changed;
    }

    private void updateDcpRegionSummary() {
        String region = settingsStore.getString(PreferenceKey.DCP_SERVER_REGION);
        ListPreference dcpRegionPref = (ListPreference) findPreference(PreferenceKey.DCP_SERVER_REGION.getKey());
        // The stored region becomes both the widget default and its summary.
        dcpRegionPref.setDefaultValue(region);
        dcpRegionPref.setSummary(region);
    }

    /**
     * Values 0 to 3 set the summary and publish the mode through ProxyDebugConfig.mode. Any other
     * number shows "UNDEFINED" and leaves ProxyDebugConfig.mode as it was. A non-numeric value
     * throws NumberFormatException.
     */
    private void updateDebugModeSummary() {
        // Parsed before the switch, so a non-numeric stored value throws before listPref is looked
        // up.
        int debug = Integer.parseInt(settingsStore.getString(PreferenceKey.DEBUG_MODE));
        ListPreference listPref = (ListPreference) findPreference(PreferenceKey.DEBUG_MODE.getKey());

        String mode = "UNDEFINED";
        switch (debug) {
            case 0:
                mode = ProxyMode.NORMAL.name();
                ProxyDebugConfig.mode = ProxyMode.NORMAL;
                break;
            case 1:
                mode = ProxyMode.PASSTHROUGH_ONLY.name();
                ProxyDebugConfig.mode = ProxyMode.PASSTHROUGH_ONLY;
                break;
            case 2:
                mode = ProxyMode.WRITE_TO_CACHE.name();
                ProxyDebugConfig.mode = ProxyMode.WRITE_TO_CACHE;
                break;
            case 3:
                mode = ProxyMode.READ_FROM_CACHE.name();
                ProxyDebugConfig.mode = ProxyMode.READ_FROM_CACHE;
                break;
        }

        listPref.setSummary(mode);
    }

    private void updateDuplicateResponse() {
        boolean enabled = settingsStore.getBoolean(PreferenceKey.DUPLICATE_RESPONSE);
        // Pushes the stored flag into the network info provider on every call, not only when it
        // changes.
        networkInfoProvider.setDuplicateResponse(enabled);
    }

    private void updateChromeDcpCaching() {
        CheckBoxPreference cpref = (CheckBoxPreference) findPreference("enableChromeDCPCaching");
        // The flag is pushed only when a checkbox with the literal key enableChromeDCPCaching is
        // found.
        if (cpref != null) {
            boolean checked = settingsStore.getBoolean(PreferenceKey.CHROME_DCP_CACHING_ENABLE);
            networkInfoProvider.setChromeDcpCaching(checked);
        }
    }

    private void updateLogLevel() {
        int level;
        try {
            // A stored value that is not a number falls back to the level named in the global
            // config, converted by LogLevel.fromName.
            level = Integer.parseInt(settingsStore.getString(PreferenceKey.LOG_LEVEL));
        } catch (NumberFormatException nfe) {
            level = LogLevel.fromName(MoboConfigInstance.get().getGlobal().getLogLevel()).getLevel();
        }
        String logLevel = "UNDEFINED";

        ListPreference listPref = (ListPreference) findPreference("log_level");
        // Without the list preference nothing is applied, not even the config fallback.
        if (listPref != null) {
            // Values 0 to 7 map to OFF through ALL, for example 4 sets INFO; any other number
            // keeps the current logger level but still calls apply and shows UNDEFINED.
            switch (level) {
                case 0:
                    logLevel = "OFF";
                    LoggerProvider.INSTANCE.setLevel(LogLevel.OFF);
                    break;
                case 1:
                    logLevel = "FATAL";
                    LoggerProvider.INSTANCE.setLevel(LogLevel.FATAL);
                    break;
                case 2:
                    logLevel = "ERROR";
                    LoggerProvider.INSTANCE.setLevel(LogLevel.ERROR);
                    break;
                case 3:
                    logLevel = "WARN";
                    LoggerProvider.INSTANCE.setLevel(LogLevel.WARN);
                    break;
                case 4:
                    logLevel = "INFO";
                    LoggerProvider.INSTANCE.setLevel(LogLevel.INFO);
                    break;
                case 5:
                    logLevel = "DEBUG";
                    LoggerProvider.INSTANCE.setLevel(LogLevel.DEBUG);
                    break;
                case 6:
                    logLevel = "TRACE";
                    LoggerProvider.INSTANCE.setLevel(LogLevel.TRACE);
                    break;
                case 7:
                    logLevel = "ALL";
                    LoggerProvider.INSTANCE.setLevel(LogLevel.ALL);
                    break;
            }
            // apply is called after setLevel so the chosen level takes effect.
            LoggerProvider.INSTANCE.apply();
            listPref.setSummary(logLevel);
        }
    }

    private void updateSaveToSdSummary() {
        String summaryText = "Enabled";
        proxyState = settingsStore.getInt(PreferenceKey.PROXY_STATE);

        CheckBoxPreference cpref = (CheckBoxPreference) findPreference("savetosd");
        if (cpref != null) {
            // The summary starts as Enabled or Disabled from SAVE_TO_SDCARD, and a lock note is
            // appended when the proxy state forbids changes.
            boolean checked = settingsStore.getBoolean(PreferenceKey.SAVE_TO_SDCARD);
            if (!checked) {
                summaryText = "Disabled";
            }

            // For example SAVE_TO_SDCARD true with PROXY_STATE 2 disables the checkbox and shows
            // Enabled followed by the note about disabling the proxy.
            if (proxyState == 0 || proxyState == 1) {
                // Allow
                cpref.setEnabled(true);
            } else {
                cpref.setEnabled(false);
                summaryText += " (The Proxy must be disabled in order to change this preference)";
            }

            cpref.setSummary(summaryText);
        }
    }

    private void updateDnsSummary() {
        DnsPreference dnsPreference = (DnsPreference) findPreference(PreferenceKey.DNS_USE_SAFE_DNS.getKey());
        String summary = "Disabled";
        if (settingsStore.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)) {
            // The level string is an index into the configured provider names, so level 1 shows
            // the second name; a non-numeric or out-of-range level throws.
            int dnsValue = Integer.parseInt(settingsStore.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
            String dnsNames[] = MoboConfigInstance.get().getGlobal().getCustomDNSProviderNames();
            summary = dnsNames[dnsValue];
        }
        dnsPreference.setSummary(summary);
    }

    // overridable by subclasses
    protected boolean isDnsSupported() {
        // Returning false makes onActivityCreated remove the safe-DNS entry from the developer
        // category.
        return false;
    }

    protected boolean isChromeDcpSupported() {
        // Returning false makes onActivityCreated remove the Chrome DCP caching entry.
        return false;
    }
}
