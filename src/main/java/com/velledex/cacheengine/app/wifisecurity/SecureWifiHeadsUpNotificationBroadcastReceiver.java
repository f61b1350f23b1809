package com.velledex.cacheengine.app.wifisecurity;

import android.content.Context;
import android.content.Intent;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.manager.LicenseChecker;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.app.AppConfig2;
import com.velledex.common.client.ClientContext;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.SystemEvents.SystemEventType;

import javax.inject.Inject;

/**
 * Receives the buttons of the Secure Wi-Fi heads-up notification that SecureWifiIntentService
 * posts.
 */
public class SecureWifiHeadsUpNotificationBroadcastReceiver extends BaseSecureWifiHeadsUpNotificationBroadcastReceiver {

    @Inject
    CaptivePortalState captivePortalState;
    @Inject
    SettingsStore settingsStore;
    @Inject
    ServiceManagerState serviceManagerState;
    @Inject
    ClientContext clientContext;
    @Inject
    AppConfig2 appConfig;
    @Inject
    LicenseChecker licenseChecker;
    @Inject
    ConnectionPolicy connectionPolicy;
    @Inject
    NetworkInfoProvider networkInfoProvider;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(context.getApplicationContext()).getComponent()).inject(this);
        super.onReceive(context, intent);
    }

    @Override
    protected void handleAction(final Context context, final SecureWifiAction action, final String ssid, final String bssid,
            final boolean isNetworkSecured, final Intent launchIntent) {
        switch (action) {
            case ADD_TO_AUTO_SECURE:
                captivePortalState.setAutoSecure(ssid, networkInfoProvider.getCurrentNetwork().getSecurityType(), true);
                enableProtection();
                break;
            case LAUNCH_VPN:
                enableProtection();
                break;
            case ADD_DO_NOT_WARN:
                captivePortalState.recordSsidCount(ssid, isNetworkSecured, captivePortalState.getMaxProceedWithoutTimes());
                break;
            case REMOVE_FROM_AUTO_SECURE:
                captivePortalState.setAutoSecure(ssid, networkInfoProvider.getCurrentNetwork().getSecurityType(), false);
                serviceManagerState.onSystemEventAsync(SystemEventType.SETTINGS_CHANGE);
                break;
            case LAUNCH_SECURE_WIFI_ACTIVITY:
                final Intent intent = launchIntent != null ? launchIntent : new Intent(context, UnsecuredWifiNetworkActivity.class);
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                break;
        }
    }

    private void enableProtection() {
        settingsStore.putBoolean(PreferenceKey.WIFI_PRIVACY, true);
        serviceManagerState.onSystemEventAsync(SystemEventType.SETTINGS_CHANGE);
    }
}
