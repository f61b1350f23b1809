package com.velledex.cacheengine.manager;

import com.velledex.cache.CacheAllocator;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.manager.PreferencesManager;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsChangedEvent;

/**
 * Applies each setting change posted on the EventBus: onEvent hands the change to the step that
 * applies the changed setting. Keys that no step reads are left alone.
 */
public abstract class SettingsListener {

    public void onEvent(SettingsChangedEvent event) {
        PreferenceKey key = PreferenceKey.fromKey(event.getKey());
        if (key == null) {
            return;
        }
        switch (key) {
            case SAVE_TO_SDCARD:
                configureCacheDirectory();
                break;
            case ENABLED:
                applyEnabledState();
                break;
            case ALLOW_WIFI_COMPRESSION:
                applyWifiCompression(key);
                break;
            case WIFI_PRIVACY:
                applyWifiPrivacy();
                break;
            case LICENSE_ACTIVE:
                applyLicense();
                break;
            case THROTTLING_MAX_KBPS_OVERRIDE:
                clearThrottling();
                break;
            case THROTTLING_MAX_KBPS:
                flushCacheSizeHelper();
                break;
            case CLEAR_MAX_KBPS:
                clearMaxKbpsOverride();
                break;
            case DCP_SERVER_REGION:
            case WIFI_NETWORKS_TO_SECURE:
            case PLACE_SHIFTING:
                refreshDcpConfig();
                break;
            case FORWARD_ALL_CELLULAR_TRAFFIC:
                refreshDcpOnForwardAllCellular();
                break;
            case DCP_MAX_SERVER_QUOTA:
                refreshDcpOnMaxServerQuota();
                break;
            case PROTECT_SECURE_WIFIS:
                refreshDcpOnSecureWifis();
                break;
            case PROXY_USE_GLOBALPROXY:
                applyGlobalProxy();
                break;
            case CACHE_PERCENT:
                updateCacheSize();
                break;
            case CACHE_CLEAR_FLAG:
                clearCacheIfRequested();
                break;
            case DOUBLE_TAP_MINRSSI:
                applyDoubleTapMinRssi();
                break;
            case DOUBLE_TAP:
                applyDoubleTap();
                break;
            case WIFI_LOADBAL_ENABLED:
                applyWifiLoadBalancing();
                break;
            case WIFI_LOADBAL_WIFITHRESHOLD:
                applyWifiLoadBalanceThreshold();
                break;
            case WIFI_LOADBAL_PERCENT:
                applyWifiLoadBalancePercent();
                break;
            case WIFI_RSSI_AUTOSWITCH:
                applyWifiRssiAutoSwitch();
                break;
            case DUPLICATE_RESPONSE:
                applyDuplicateResponseDetection();
                break;
            case CHROME_DCP_CACHING_ENABLE:
                applyChromeDataCompressionCaching();
                break;
            case LOG_LEVEL:
                applyLogLevel();
                break;
            case DEBUG_MODE:
                applyDebugMode();
                break;
            case DEVELOPER_MODE:
                applyCellularTrafficSetting();
                break;
            case DISABLED_EXCESSIVE_RESTARTS:
                reenableAfterRestarts();
                break;
            case SHOW_BANDWIDTH_OVERLAY:
                applyBandwidthOverlay();
                break;
            case READ_PHONE_STATE_PROMPTED:
                onReadPhoneStatePermPrompted();
                break;
            case MMC_ADDRESS:
                applyMmcSettings();
                break;
            case VPN_MTU:
                applyMtuChange();
                break;
            case ENABLE_ON_REBOOT:
            case GUI_PER_SITE_SHOWING:
                logPreferenceValue(key);
                break;
            default:
                break;
        }
    }

    public abstract void startProxy();

    public abstract void stopProxy();

    public abstract void configureCacheDirectory();

    public abstract void applyEnabledState();

    public abstract void applyWifiCompression(PreferenceKey stringKey);

    public abstract void stopWorker();

    public abstract void applyWifiPrivacy();

    public abstract void applyLicense();

    public abstract void clearThrottling();

    public abstract void refreshDcpConfig();

    public abstract void refreshDcpConfigOnResume();

    public abstract void applyGlobalProxy();

    public abstract void updateCacheSize();

    public abstract void clearCacheIfRequested();

    public abstract void clearPreferenceNull();

    public abstract void restartService();

    public abstract void restartServiceOnResume();

    public abstract void applyDoubleTapMinRssi();

    public abstract void applyDoubleTap();

    public abstract void applyWifiLoadBalancing();

    public abstract void applyWifiLoadBalanceThreshold();

    public abstract void applyWifiLoadBalancePercent();

    public abstract void applyWifiRssiAutoSwitch();

    public abstract String clearLogs();

    public abstract String clearObjectStoreBackups();

    public abstract String resetStatistics();

    public abstract String clearCache();

    public abstract void updateRestartState();

    public abstract void applyDuplicateResponseDetection();

    public abstract void applyLogLevel();

    public abstract void applyDebugMode();

    public abstract void setCacheSizeManager(CacheAllocator cacheSizeManager);

    public abstract void setAccountDataSource(AccountManager accountDataSource);

    public abstract void setPreferencesSource(PreferencesManager preferencesSource);

    public abstract void setObjectStore(ObjectStoreManager objectStore);

    public abstract boolean isEnabled();

    public abstract void logPreferenceValue(PreferenceKey key);

    public abstract void clearMaxKbpsOverride();

    public abstract void flushCacheSizeHelper();

    public abstract void refreshDcpOnForwardAllCellular();

    public abstract void refreshDcpOnMaxServerQuota();

    public abstract void refreshDcpOnSecureWifis();

    public abstract void reenableAfterRestarts();

    public abstract void applyBandwidthOverlay();

    public abstract void onReadPhoneStatePermPrompted();

    public abstract void requestReadPhoneStatePermission();

    public abstract void applyMmcSettings();

    public abstract void applyCellularTrafficSetting();

    public abstract void applyMtuChange();

    public abstract void applyChromeDataCompressionCaching();
}
