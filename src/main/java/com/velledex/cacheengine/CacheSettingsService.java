/*
 * Pushes changed proxy and cache preferences into the running proxy worker, the Wi-Fi load
 * balancer, the data compression proxy (DCP) forwarder, logging and the cache stores. Most setting
 * methods read one value from the SettingsStore or from AppPreferences, often falling back to the
 * global MoboConfigInstance default, and hand it to one collaborator. Several then interrupt the
 * proxy worker thread or broadcast an ACTION_COMMAND intent with a numeric command code for other
 * components. The account, preferences, object store and cache allocator collaborators arrive
 * through setters after construction, and the methods that use them skip that work or fall back
 * while they are null. The clearing methods collect error text and return it as a
 * newline-separated status string.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.content.Intent;

import com.velledex.resources.R;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.cache.AccountCacheManager;
import com.velledex.cache.CacheAllocator;
import com.velledex.cache.CacheSizeHelper;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.DcpLauncher;
import com.velledex.cacheengine.manager.PlatformRestrictions;
import com.velledex.cacheengine.manager.PrivacyManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.manager.SettingsListener;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.common.data.source.ConnectionUsageStore;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.data.source.DomainStatisticDataSource;
import com.velledex.common.data.source.ResponseHashDataSource;
import com.velledex.common.data.source.TrackedResourceDataSource;
import com.velledex.common.data.source.TransactionalStatisticSource;
import com.velledex.common.data.files.CacheDirectories;
import com.velledex.common.data.store.DataSourceException;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.logging.LogLevel;
import com.velledex.proxyserver.ProxyWorker;
import com.velledex.proxyserver.ProxyDebugConfig;
import com.velledex.proxyserver.ProxyService;
import com.velledex.settings.AppPreferences;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.DebugFlags;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ProxyMode;
import com.velledex.settings.ServerRegion;
import com.velledex.settings.ServiceState;
import com.velledex.settings.SettingsChangedEvent;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.settings.storage.CacheDirectoryReader;
import com.velledex.util.ServiceStarter;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * This service handles changes to preferences related to the proxy caching system.
 */
public class CacheSettingsService extends SettingsListener {
    private static final Logger logger = LoggerProvider.INSTANCE.getLogger(CacheSettingsService.class.getSimpleName());
    /**
     * Receives every settings change from onEvent, and its state decides whether applyMtuChange
     * broadcasts.
     */
    private final ServiceManagerState cacheStateManager;
    private final AppPreferences preferences;
    /**
     * Receives the double-tap and Wi-Fi load balancing settings from the apply methods below.
     */
    private final ProxyService loadBalancer;
    /**
     * Started and stopped by startProxy and stopProxy.
     */
    private final ServiceManagerState proxyLifecycle;
    private final CacheSizeHelper cacheSizeHelper;
    private final CacheDirectoryReader cacheDirectoryReader;
    private final ProxyWorker proxyWorker;
    private final AccountCacheManager accountCacheManager;
    private final NetworkInfo2 networkSettings;
    private final DcpLauncher dcpForwarder;
    private final DataUsageDataSourceFactory dataSourceFactory;
    /**
     * Activated by applyLicense, and supplies the activity class that
     * requestReadPhoneStatePermission launches.
     */
    private final ClientContext licenseManager;
    private final DataCompressionProxyManager dcpConfigUpdater;
    private final CaptivePortalState dcpSettings;
    /**
     * Shows the DCP server toast and shows or hides the bandwidth overlay.
     */
    private final CacheManager bandwidthOverlay;
    private final PlatformRestrictions permissionPrompt;
    private final Context context;
    private final SettingsStore settings;
    private final PrivacyManager proxyStatusBroadcaster;
    /**
     * The next four fields come from setters, not the constructor, and stay null until those
     * setters run.
     */
    private AccountManager accountDataSource;
    private CacheAllocator cacheSizeManager;
    private ObjectStoreManager objectStore;
    private PreferencesManager preferencesSource;
    /**
     * Copy of ENABLED taken by the last updateRestartState call, not a live read of the setting.
     */
    private boolean enabled = false;

    /**
     * Only stores the injected collaborators, so enabled starts false whatever ENABLED holds.
     */
    @Inject
    public CacheSettingsService(Context context, SettingsStore appSettings, AppPreferences appPreferences, ProxyWorker proxyWorker,
            DataCompressionProxyManager dcpConfigUpdater, DataUsageDataSourceFactory dataUsageDataSourceFactory,
            CacheSizeHelper cacheSizeHelper, PrivacyManager proxyStatusBroadcaster,
            NetworkInfo2 networkSettings, ServiceManagerState cacheStateManager, ProxyService loadBalancer, DcpLauncher dcpForwarder,
            CacheDirectoryReader cacheDirectoryReader, AccountCacheManager accountCacheManager, ServiceManagerState proxyLifecycle,
            CacheManager bandwidthOverlay, ClientContext licenseManager, CaptivePortalState dcpSettings,
            PlatformRestrictions permissionPrompt) {
        this.context = context;
        settings = appSettings;
        preferences = appPreferences;
        this.proxyWorker = proxyWorker;
        this.dcpConfigUpdater = dcpConfigUpdater;
        dataSourceFactory = dataUsageDataSourceFactory;
        this.cacheSizeHelper = cacheSizeHelper;
        this.proxyStatusBroadcaster = proxyStatusBroadcaster;
        this.networkSettings = networkSettings;
        this.cacheStateManager = cacheStateManager;
        this.loadBalancer = loadBalancer;
        this.dcpForwarder = dcpForwarder;
        this.cacheDirectoryReader = cacheDirectoryReader;
        this.accountCacheManager = accountCacheManager;
        this.proxyLifecycle = proxyLifecycle;
        this.bandwidthOverlay = bandwidthOverlay;
        this.licenseManager = licenseManager;
        this.dcpSettings = dcpSettings;
        this.permissionPrompt = permissionPrompt;
    }

    /**
     * Runs the superclass handling first, then the cache state manager, then broadcasts
     * SETTINGS_CHANGE with the changed key so receivers of that intent learn which preference
     * moved.
     */
    @com.google.common.eventbus.Subscribe
    @Override
    public void onEvent(SettingsChangedEvent event) {
        super.onEvent(event);

        cacheStateManager.onPreferenceChanged(event);

        sendBroadcast(new Intent("com.velledex.cacheengine.SETTINGS_CHANGE")
                .putExtra("preference_key", event.getKey()));
    }

    @Override
    public final void startProxy() {
        proxyLifecycle.startService();
    }

    @Override
    public final void stopProxy() {
        proxyLifecycle.stopService();
    }

    /**
     * Does nothing while PROXY_STATE is 0. Otherwise it chooses internal or SD card storage from
     * SAVE_TO_SDCARD, falling back to the global config, and then creates the directory.
     */
    @Override
    public final void configureCacheDirectory() {
        int connectionState = settings.getInt(PreferenceKey.PROXY_STATE);
        if (connectionState != 0) {
            CacheUtilities.setMoboPaths(context,
                    preferences.get(PreferenceKey.SAVE_TO_SDCARD.getKey(), MoboConfigInstance.get().getGlobal().isSaveToSdCard()));

            try {
                CacheDirectories.create();
            } catch (FileNotFoundException e) {
                // A failed create is only logged, so the method goes on and still logs the path.
                logger.error("Can't create cache directory", e);
            }

            logger.warn("CacheDir = " + CacheDirectories.getPath());

            if (logger.isDebugEnabled()) {
                logger.debug("mobo_cache_dir: " + System.getProperty("mobo_cache_dir"));
            }
        }
    }

    /**
     * Sends one of two pairs of command broadcasts, chosen by ENABLED, then syncs the restart
     * bookkeeping and the enabled field through updateRestartState.
     */
    @Override
    public final void applyEnabledState() {
        if (settings.getBoolean(PreferenceKey.ENABLED)) {
            sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 500));

            sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 517));
        } else {
            sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 501));

            sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 518));
        }

        updateRestartState();
    }

    /**
     * The preference value, defaulting to the global allowWifiCompression, becomes the
     * isPreferenceChange flag. For example, a stored false recomputes the DCP config but leaves
     * the forwarder untouched.
     */
    @Override
    public final void applyWifiCompression(PreferenceKey stringKey) {
        refreshDcpConfig(preferences.get(stringKey.getKey(), MoboConfigInstance.get().getGlobal().getAllowWifiCompression()));
    }

    @Override
    public final void stopWorker() {
        interruptWorker();
    }

    /**
     * Same flag rule as applyWifiCompression, keyed on WIFI_PRIVACY. The privacy manager then gets
     * the current connection info.
     */
    @Override
    public final void applyWifiPrivacy() {
        refreshDcpConfig(preferences.get(PreferenceKey.WIFI_PRIVACY.getKey(), MoboConfigInstance.get().getGlobal().isWifiPrivacy()));

        proxyStatusBroadcaster.onWifiConnectionChanged(proxyWorker.getConnectionInfo());
    }

    /**
     * A missing LICENSE_ACTIVE reads as false. False still recomputes the DCP config but skips
     * activation and the forwarder update.
     */
    @Override
    public final void applyLicense() {
        boolean valid = preferences.get(PreferenceKey.LICENSE_ACTIVE.getKey(), false);
        if (valid) {
            licenseManager.activate();
        }

        refreshDcpConfig(valid);
    }

    /**
     * An override stored as "", or absent and read through the "" default, is removed. A non-empty
     * one such as "512" is applied through the settings store. The cache size helper is refreshed
     * in both cases.
     */
    @Override
    public final void clearThrottling() {
        if (preferences.get(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey(), "").length() == 0) {
            preferences.remove(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
        } else {
            settings.applyThrottlingOverride();
        }

        cacheSizeHelper.refresh();
    }

    /**
     * Recomputes the DCP config and always updates the forwarder.
     */
    @Override
    public final void refreshDcpConfig() {
        refreshDcpConfig(true);
    }

    @Override
    public final void refreshDcpConfigOnResume() {
        refreshDcpConfig(true);
    }

    @Override
    public final void applyGlobalProxy() {
        ServiceManager.sendNetworkCommand(context, preferences.get(PreferenceKey.PROXY_USE_GLOBALPROXY.getKey(), false));
    }

    /**
     * Skipped entirely until setCacheSizeManager has supplied an allocator. The allocator is
     * updated first with the CACHE_PERCENT preference (global default when unset), then with the
     * measured size of the cache directory.
     */
    @Override
    public final void updateCacheSize() {
        if (cacheSizeManager != null) {
            cacheSizeManager.update(preferences.get(PreferenceKey.CACHE_PERCENT.getKey(), MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault()));
            try {
                cacheSizeManager.update(cacheDirectoryReader.read(new File(AppDirectories.CACHE_DIR.getPath())).getSize());
            } catch (AgentNotFoundException e) {
                // A failed directory read leaves only the percent update applied.
                logger.warn("Error reading cache dir", e);
            }
        }
    }

    /**
     * One-shot request: the steps run in the order cache, statistics, backups, logs, and their
     * status strings are discarded. The flag is written back to false even when it was already
     * false, so one request clears once.
     */
    @Override
    public final void clearCacheIfRequested() {
        if (preferences.get(PreferenceKey.CACHE_CLEAR_FLAG.getKey(), false)) {
            clearCache();
            resetStatistics();
            clearObjectStoreBackups();
            clearLogs();
        }

        preferences.put(PreferenceKey.CACHE_CLEAR_FLAG.getKey(), false);
    }

    /**
     * Sets the forced state back to null.
     */
    @Override
    public final void clearPreferenceNull() {
        settings.setForcedState(null);
    }

    /**
     * Sends the same command code as restartServiceOnResume.
     */
    @Override
    public final void restartService() {
        ServiceManager.sendCommandWithCode(context, 120);
    }

    @Override
    public final void restartServiceOnResume() {
        ServiceManager.sendCommandWithCode(context, 120);
    }

    /**
     * The RSSI threshold is stored as a string, so a value such as "-80" is parsed to -80. A
     * non-numeric value makes parseInt throw NumberFormatException out of this method.
     */
    @Override
    public final void applyDoubleTapMinRssi() {
        loadBalancer.setDoubleTapMinRssi(Integer.parseInt(settings.getString(PreferenceKey.DOUBLE_TAP_MINRSSI)));
    }

    @Override
    public final void applyDoubleTap() {
        loadBalancer.setDoubleTapEnabled(settings.getBoolean(PreferenceKey.DOUBLE_TAP));
    }

    @Override
    public final void applyWifiLoadBalancing() {
        loadBalancer.setLoadBalancingEnabled(settings.getBoolean(PreferenceKey.WIFI_LOADBAL_ENABLED));
    }

    @Override
    public final void applyWifiLoadBalanceThreshold() {
        loadBalancer.setWifiThreshold(settings.getInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD));
    }

    /**
     * The percent goes to the load balancer as the raw string, unparsed.
     */
    @Override
    public final void applyWifiLoadBalancePercent() {
        String percentString = settings.getString(PreferenceKey.WIFI_LOADBAL_PERCENT);
        loadBalancer.setLoadBalancePercent(percentString);
    }

    @Override
    public final void applyWifiRssiAutoSwitch() {
        loadBalancer.setRssiAutoSwitch(settings.getBoolean(PreferenceKey.WIFI_RSSI_AUTOSWITCH));
    }

    /**
     * Deletes everything under dir depth-first and returns accumulated error lines, with ""
     * meaning every delete succeeded.
     */
    private String deleteFolderContents(File dir) {
        String status = "";

        // listFiles returns null when dir is not a readable directory, which replaces the status
        // with a single read error.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Any path ending in mobo.log is kept, at every depth. A directory holding one is
                // therefore not empty, and its own delete fails and adds an "Error deleting" line.
                if (file.toString().endsWith("mobo.log")) {
                    continue;
                }

                // Subdirectories are emptied before their own delete, because File.delete removes
                // only empty directories.
                if (file.isDirectory()) {
                    status += deleteFolderContents(file);
                }

                if (!file.delete()) {
                    String toastMessage = "Error deleting: " + file.toString();
                    logger.error(toastMessage);
                    status += toastMessage + "\n";
                }
            }
        } else {
            status = "Error reading folder " + dir.toString() + "\n";
            logger.error(status);
        }
        return status;
    }

    @Override
    public final String clearLogs() {
        // The folder path is the USER_DIR string with "logs" appended directly.
        return deleteFolderContents(new File(AppDirectories.USER_DIR.toString() + "logs"));
    }

    /**
     * Returns whatever clearBackups reports, or a fixed message while no object store has been
     * set.
     */
    @Override
    public final String clearObjectStoreBackups() {
        if (objectStore != null) {
            return objectStore.clearBackups();
        } else {
            return "ObjectStoreManager not set.";
        }
    }

    /**
     * Two independent phases. The object-store statistics (agent preferences, then every account
     * including reserved ones) are reset only when both setter-supplied sources are present. Then
     * six database stores are each opened and emptied, and a failure in one store does not stop
     * the next. The stats-changed broadcast is sent whatever happened.
     */
    @Override
    public final String resetStatistics() {
        String status = "";

        if (preferencesSource != null && accountDataSource != null) {
            AgentPreferences agentPreferences = preferencesSource.getActualPreferences();
            agentPreferences.getStatistics().reset();
            // Failing to save the preferences or to list accounts ends the account loop with one
            // generic message. A failure updating a single account records that account and moves
            // on to the next.
            try {
                preferencesSource.savePreferences(agentPreferences);

                for (Account account : accountDataSource.findAllIncludingReserved()) {
                    account.getStatistics().reset();

                    try {
                        accountDataSource.updateObject(account);
                    } catch (AgentNotFoundException e) {
                        status += "Error reseting stats for account: " + account.getName() + "\n";
                        logger.error("Reseting stats for account", e);
                    }
                }
            } catch (Throwable e) {
                status += "Error resetting ODB stats\n";
                logger.error("Error resetting ODB stats", e);
            }
        }

        if (dataSourceFactory != null) {
            ConnectionUsageStore dailyDomainCachedBytesDataSource = dataSourceFactory.getConnectionUsageStore();
            // The open failure and the deleteAll failure append identical text, so the status
            // alone does not show which step failed. The same holds for each store below.
            try {
                dailyDomainCachedBytesDataSource.open();
                try {
                    dailyDomainCachedBytesDataSource.deleteAll();
                } catch (SQLException e) {
                    status += "Error reseting stats for DailyDomainCachedBytesDataSource\n";
                    logger.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
                }
            } catch (SQLException e) {
                status += "Error reseting stats for DailyDomainCachedBytesDataSource\n";
                logger.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
            }

            DomainStatisticDataSource domainStatisticDataSource = dataSourceFactory.getDomainStatisticDataSource();
            try {
                domainStatisticDataSource.open();
                try {
                    domainStatisticDataSource.deleteAll();
                } catch (SQLException e) {
                    status += "Error reseting stats for DomainStatisticDataSource\n";
                    logger.error("Reseting stats for DomainStatisticDataSource", e);
                }
            } catch (SQLException e) {
                status += "Error reseting stats for DomainStatisticDataSource\n";
                logger.error("Reseting stats for DomainStatisticDataSource", e);
            }

            TransactionalStatisticSource dailyStatisticDataSource = dataSourceFactory.getUserStatisticDataSource();
            try {
                dailyStatisticDataSource.open();
                try {
                    dailyStatisticDataSource.deleteAll();
                } catch (SQLException e) {
                    status += "Error reseting stats for UserStatisticDataSource\n";
                    logger.error("Reseting stats for UserStatisticDataSource", e);
                }
            } catch (SQLException e) {
                status += "Error reseting stats for UserStatisticDataSource\n";
                logger.error("Reseting stats for UserStatisticDataSource", e);
            }

            TransactionalStatisticSource monthlyStatisticDataSource = dataSourceFactory.getMonthlyStatisticDataSource();
            try {
                monthlyStatisticDataSource.open();
                try {
                    monthlyStatisticDataSource.deleteAll();
                } catch (SQLException e) {
                    status += "Error reseting stats for MonthlyStatisticDataSource\n";
                    logger.error("Reseting stats for MonthlyStatisticDataSource", e);
                }
            } catch (SQLException e) {
                status += "Error reseting stats for MonthlyStatisticDataSource\n";
                logger.error("Reseting stats for MonthlyStatisticDataSource", e);
            }

            TrackedResourceDataSource trackedResourceDataSource = dataSourceFactory.getTrackedResourceDataSource();
            try {
                trackedResourceDataSource.open();
                try {
                    trackedResourceDataSource.deleteAll();
                } catch (SQLException e) {
                    status += "Error reseting stats for TrackedResourceDataSource\n";
                    logger.error("Reseting stats for TrackedResourceDataSource", e);
                }
            } catch (SQLException e) {
                status += "Error reseting stats for TrackedResourceDataSource\n";
                logger.error("Reseting stats for TrackedResourceDataSource", e);
            }

            // Unlike the other stores, failures here are only logged and add nothing to the
            // returned status.
            ResponseHashDataSource responseHashDataSource = dataSourceFactory.getResponseHashDataSource();
            try {
                responseHashDataSource.open();
                try {
                    responseHashDataSource.deleteAll();
                } catch (SQLException e) {
                    logger.error("Reseting stats for ResponseHashDataSource", e);
                }
            } catch (SQLException e) {
                logger.error("Reseting stats for ResponseHashDataSource", e);
            }
        }

        //Notify rest of app that stats have changed
        sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 11));

        return status;
    }

    /**
     * accounts stays null when no account source is set, when getAll fails, or when the account
     * manager has shut down. In those cases the method falls back to emptying the USER_DIR Cache
     * folder. The cache-cleared broadcast is sent in every case.
     */
    @Override
    public final String clearCache() {
        String status = "";
        Account[] accounts = null;

        if (accountDataSource != null) {
            try {
                accounts = accountDataSource.getAll();
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting cache for accounts: " + accounts.length);
                }
            } catch (DataSourceException e) {
                status += "Error getting all accounts\n";
                logger.error("Getting all accounts", e);
            } catch (IllegalThreadStateException e) {
                logger.warn("AccountManager has shut down.", e);
            }
        }

        // An empty accounts array still takes this branch, so the folder fallback runs only on
        // null. Example: three accounts with one lacking purge permission give two cleared
        // accounts and one permission line in status.
        if (accounts != null) {
            List<Account> purgeable = new ArrayList<>();
            for (Account account : accounts) {
                if (account.canPurge()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Clearing account: " + account);
                    }
                    new StatsSession();
                    accountCacheManager.clear(account, true);
                    purgeable.add(account);
                } else {
                    status += "User does not have permission to purge the cache\n";
                }
            }
            // This clear covers the accounts permitted to purge, after the per-account pass above.
            accountCacheManager.clear(purgeable.toArray(new Account[0]), true);
        } else {
            status += deleteFolderContents(new File(AppDirectories.USER_DIR.toString() + "Cache"));
        }

        sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("command", 10));

        return status;
    }

    /**
     * When ENABLED is true, it clears the excessive-restarts flag and empties the recorded
     * unexpected initialization times, then mirrors ENABLED into the enabled field.
     */
    @Override
    public final void updateRestartState() {
        if (settings.getBoolean(PreferenceKey.ENABLED)) {
            settings.putBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, false);
            settings.put(PreferenceKey.UNEXPECTED_INITIALIZATION_TIMES, new HashSet<>());
            enabled = true;
        } else {
            enabled = false;
        }
    }

    /**
     * The global config supplies the default when DUPLICATE_RESPONSE is unset.
     */
    @Override
    public final void applyDuplicateResponseDetection() {
        proxyWorker.setDuplicateResponseDetection(preferences.get(PreferenceKey.DUPLICATE_RESPONSE.getKey(), MoboConfigInstance.get().getGlobal().isDuplicateResponseDetection()));
    }

    /**
     * An unrecognized LOG_LEVEL string falls back to the default level. The level is set before
     * the logger provider is reloaded.
     */
    @Override
    public final void applyLogLevel() {
        LogLevel logLevel = LogLevel.fromStringOrDefault(settings.getString(PreferenceKey.LOG_LEVEL));
        LoggerProvider.INSTANCE.setLevel(logLevel);
        LoggerProvider.INSTANCE.reload();
    }

    /**
     * Writes the static ProxyDebugConfig.mode, which is shared by everything that reads it. Codes
     * 0 to 3 map to the four modes, and any other number gives NORMAL. A non-numeric string makes
     * parseInt throw.
     */
    @Override
    public final void applyDebugMode() {
        switch (Integer.parseInt(settings.getString(PreferenceKey.DEBUG_MODE))) {
            case 0:
                ProxyDebugConfig.mode = ProxyMode.NORMAL;
                break;
            case 1:
                ProxyDebugConfig.mode = ProxyMode.PASSTHROUGH_ONLY;
                break;
            case 2:
                ProxyDebugConfig.mode = ProxyMode.WRITE_TO_CACHE;
                break;
            case 3:
                ProxyDebugConfig.mode = ProxyMode.READ_FROM_CACHE;
                break;
            default:
                ProxyDebugConfig.mode = ProxyMode.NORMAL;
        }
    }

    /**
     * Until this runs, updateCacheSize does nothing.
     */
    @Override
    public final void setCacheSizeManager(CacheAllocator cacheSizeManager) {
        this.cacheSizeManager = cacheSizeManager;
    }

    /**
     * Until this runs, resetStatistics skips the account phase and clearCache uses the folder
     * fallback.
     */
    @Override
    public final void setAccountDataSource(AccountManager accountDataSource) {
        this.accountDataSource = accountDataSource;
    }

    @Override
    public final void setPreferencesSource(PreferencesManager preferencesSource) {
        this.preferencesSource = preferencesSource;
    }

    @Override
    public final void setObjectStore(ObjectStoreManager objectStore) {
        this.objectStore = objectStore;
    }

    /**
     * Stays false until updateRestartState has run at least once.
     */
    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The value is read as a boolean whatever the key's type, and the text follows the key with no
     * separator.
     */
    @Override
    public final void logPreferenceValue(PreferenceKey key) {
        logger.info(key.getKey() + "value: " + settings.getBoolean(key));
    }

    /**
     * One-shot flag: when CLEAR_MAX_KBPS is set, the throttling override is dropped, and the flag
     * is always reset to false.
     */
    @Override
    public final void clearMaxKbpsOverride() {
        if (preferences.get(PreferenceKey.CLEAR_MAX_KBPS.getKey(), false)) {
            preferences.remove(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.getKey());
        }

        preferences.put(PreferenceKey.CLEAR_MAX_KBPS.getKey(), false);
    }

    @Override
    public final void flushCacheSizeHelper() {
        cacheSizeHelper.refresh();
    }

    /**
     * Always recomputes the DCP forwarding config from the current connection, settings and
     * network info. The flag decides only whether the forwarder is updated afterwards, with the
     * captive portal state.
     */
    private void refreshDcpConfig(boolean isPreferenceChange) {
        DataCompressionProxyForwardingConfig dcpConfig =
                dcpConfigUpdater.updateDcpConfig(proxyWorker.getConnectionInfo(), settings, networkSettings);

        // Show the selected DCP server when developer mode is on and either debug logging or a fixed region is used
        if (settings.isDeveloperMode() &&
                (logger.isDebugEnabled() || !settings.getString(PreferenceKey.DCP_SERVER_REGION).equals(ServerRegion.AUTO.toString()))) {
            bandwidthOverlay.showToast("DCP: " + dcpConfig.getProxyHostname() + ":" + dcpConfig.getProxyPort(), 1);
        }

        if (isPreferenceChange) {
            // The first argument is always false from this method.
            dcpForwarder.update(false, dcpSettings.getState());
        }
    }

    /**
     * Logs the new value at warn level, then refreshes with a forwarder update. The next two
     * methods follow the same pattern for their keys.
     */
    @Override
    public final void refreshDcpOnForwardAllCellular() {
        logger.warn("{}: {}", PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC.getKey(), settings.getBoolean(PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC));
        refreshDcpConfig(true);
    }

    @Override
    public final void refreshDcpOnMaxServerQuota() {
        logger.warn("{}: {}", PreferenceKey.DCP_MAX_SERVER_QUOTA.getKey(), settings.getLong(PreferenceKey.DCP_MAX_SERVER_QUOTA));
        refreshDcpConfig(true);
    }

    @Override
    public final void refreshDcpOnSecureWifis() {
        logger.warn("{}: {}", PreferenceKey.PROTECT_SECURE_WIFIS.getKey(), settings.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS));
        refreshDcpConfig(true);
    }

    /**
     * Turns ENABLED back on only when the excessive-restarts flag is clear and ENABLED is off. For
     * example, clearing that flag while the proxy is disabled re-enables it, and
     * updateRestartState later clears the flag only while enabled.
     */
    @Override
    public final void reenableAfterRestarts() {
        if (!settings.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS) && !settings.getBoolean(PreferenceKey.ENABLED)) {
            logger.warn("Re-enabling after turning off {}", PreferenceKey.DISABLED_EXCESSIVE_RESTARTS.getKey());
            settings.putBoolean(PreferenceKey.ENABLED, true);
        }
    }

    /**
     * Shows or hides the overlay to match SHOW_BANDWIDTH_OVERLAY.
     */
    @Override
    public final void applyBandwidthOverlay() {
        if (settings.getBoolean(PreferenceKey.SHOW_BANDWIDTH_OVERLAY)) {
            bandwidthOverlay.showBandwidthOverlay();
        } else {
            bandwidthOverlay.hideBandwidthOverlay();
        }
    }

    /**
     * Logs the prompt, then interrupts the worker thread.
     */
    @Override
    public final void onReadPhoneStatePermPrompted() {
        logger.warn("onUserPromptedForReadPhoneStatePerm ");
        interruptWorker();
    }

    /**
     * Launches the main activity class from the client context through ServiceStarter, together
     * with the platform restrictions object.
     */
    @Override
    public final void requestReadPhoneStatePermission() {
        ServiceStarter.start(context, new Intent(context, licenseManager.getMainActivityClass()), permissionPrompt);
    }

    /**
     * Does nothing while the worker has no thread. getThread is called again for the interrupt, so
     * the check assumes the thread does not change in between.
     */
    private void interruptWorker() {
        if (proxyWorker.getThread() != null) {
            proxyWorker.getThread().interrupt();
        }
    }

    /**
     * Clears the agent GUID, then uses the position of MMC_ADDRESS in mmc_values to pick the
     * matching admin and download URLs. The three arrays must therefore line up index for index,
     * and the stored address must be in mmc_values, since indexOf returns -1 otherwise and that is
     * out of range for the arrays. The worker is interrupted last.
     */
    @Override
    public final void applyMmcSettings() {
        //Unset the agent guid
        settings.put(PreferenceKey.MMC_AGENT_GUID, "");

        String[] mmcValues = context.getResources().getStringArray(R.array.mmc_values);
        String[] adminUrls = context.getResources().getStringArray(R.array.admin_urls);
        String[] downloadUrls = context.getResources().getStringArray(R.array.download_urls);

        int mmcIndex = Arrays.asList(mmcValues).indexOf(settings.getString(PreferenceKey.MMC_ADDRESS));
        logger.warn("mmcValue: {}, mmcIndex: {}", settings.getString(PreferenceKey.MMC_ADDRESS), mmcIndex);

        settings.put(PreferenceKey.ADMIN_URL, adminUrls[mmcIndex]);
        settings.put(PreferenceKey.DOWNLOAD_URL, downloadUrls[mmcIndex]);

        interruptWorker();
    }

    /**
     * Every broadcast from this class except applyMtuChange's goes through this helper.
     */
    private void sendBroadcast(Intent intent) {
        BroadcastHelper.send(context, intent);
    }

    /**
     * DebugFlags are switched on or off to follow developer mode.
     */
    @Override
    public final void applyCellularTrafficSetting() {
        DebugFlags.setEnabled(settings.isDeveloperMode());
    }

    /**
     * Broadcasts command 115 with a "MTU changed" string only while the cache state manager
     * reports STARTED. In any other state the change is dropped silently.
     */
    @Override
    public final void applyMtuChange() {
        if (cacheStateManager.getState() == ServiceState.STARTED) {
            BroadcastHelper.send(context, new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 115)
                    .putExtra("string", "MTU changed"));
        }
    }

    /**
     * The global config supplies the default when CHROME_DCP_CACHING_ENABLE is unset.
     */
    @Override
    public final void applyChromeDataCompressionCaching() {
        proxyWorker.setChromeDcpCaching(preferences.get(PreferenceKey.CHROME_DCP_CACHING_ENABLE.getKey(),
                MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching()));
    }


}
