/*
 * Runs captive portal checks in a background IntentService and keeps the network policy in line
 * with the result. Each intent first sets the captive-portal flag to false on the connection
 * policy and the network monitor. Detection then sets the flag again, notifies the captive portal
 * callback, adjusts the Wi-Fi pause state and may broadcast a command. When a portal is found or
 * DCP polling is enabled, an alarm restarts this service with the "Polling" extra, which forms a
 * repeating loop.
 */
package com.velledex.cacheengine.manager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.client.ClientContext;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.portal.CaptivePortalCallback;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.CaptivePortalDetector;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.IntentParser;
import com.velledex.platform.broadcast.BroadcastHelper;

import javax.inject.Inject;

import org.slf4j.Logger;

public class CaptivePortalCheckTaskService extends IntentService {
    protected static final Logger logger = LoggerProvider.INSTANCE
            .getLogger(CaptivePortalCheckTaskService.class.getSimpleName());

    @Inject
    protected ConnectionPolicy portalSettings;
    @Inject
    protected SettingsStore featureFlags;
    @Inject
    protected NetworkInfoProvider networkHelper;
    @Inject
    protected DataUsageDataSourceFactory networkStatus;
    @Inject
    protected ServiceManagerState portalState;
    @Inject
    protected NetworkMonitor proxyPolicy;
    @Inject
    protected ForegroundAppHandler proxyRouter;
    @Inject
    protected WifiPauser sessionManager;
    @Inject
    protected PlatformRestrictions loginChecker;
    @Inject
    protected CaptivePortalState userProfile;
    @Inject
    protected ClientContext serviceConfig;
    @Inject
    protected CaptivePortalCallback captivePortalNotifier;

    private IntentParser commandHandler;
    private AlarmManager alarmManager;

    public CaptivePortalCheckTaskService() {
        super("CP-service");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.warn("onCreate");
        this.commandHandler = new IntentParser(this);
        // The handler is built and given a null intent before injection happens, so this start-up
        // step cannot rely on any injected field.
        this.commandHandler.handleStartIntent(null);
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(
                getApplicationContext()).getComponent()).inject(this);
        this.alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onDestroy() {
        logger.warn("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        logger.warn("Start: {}", intent.getStringExtra("extraInfo"));
        this.commandHandler.handleStartIntent(intent);
        updateConnectivity(false);
        // Schedule the next check while behind a captive portal or when polling is enabled
        if (performCaptivePortalCheck() ||
            this.featureFlags.getBoolean(PreferenceKey.DCP_POLLING_ENABLED)) {
            long internalDcpPollingDelay = MoboConfigInstance
                    .get().getGlobal().getInternalDcpPollingDelay();
            Context applicationContext = getApplicationContext();
            // Request code 1 with an equal intent returns the same PendingIntent each time, so
            // each new alarm replaces the pending one instead of adding another.
            PendingIntent service = PendingIntent.getService(applicationContext, 1,
                    new Intent(applicationContext, CaptivePortalCheckTaskService.class)
                            .setClass(applicationContext, CaptivePortalCheckTaskService.class)
                            .putExtra("extraInfo", "Polling"),
                    0);
            // The trigger time is the current wall-clock time plus the configured delay. For
            // example, with now at 1000000 ms and a delay of 30000 ms, the alarm fires at 1030000
            // ms.
            long currentTimeMillis = System.currentTimeMillis() + internalDcpPollingDelay;
            // From KitKat on, plain set may be deferred by the system, so setExact is used to hold
            // the polling interval.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.alarmManager.setExact(1, currentTimeMillis, service);
            } else {
                this.alarmManager.set(1, System.currentTimeMillis() + internalDcpPollingDelay,
                        service);
            }
        }
    }

    private boolean performCaptivePortalCheck() {
        // Stays false if detection throws, so a failed check reports no portal and leaves the
        // flags at the false set by onHandleIntent.
        boolean captivePortal = false;
        try {
            logger.debug("Performing captive portal check (dcp)");
            captivePortal = CaptivePortalDetector.isCaptive();
            logger.warn("Captive portal check result: isCaptivePortal=" + captivePortal);
            updateConnectivity(captivePortal);
            captivePortalNotifier.onConnectivityChanged(captivePortal, this.userProfile);
            if (!captivePortal) {
                // When no portal is seen, the Wi-Fi pause is lifted using the current state from
                // CaptivePortalState.
                this.sessionManager.setPauseState(false, this.userProfile.getState());
                // Command 119 goes out only while the injected ServiceManagerState still reports a
                // captive portal. Without this guard, every clear check would broadcast it.
                if (this.portalState.isCaptivePortal()) {
                    logger.debug("sending CAPTIVE_PORTAL_LOGGED_IN");
                    dispatchIntent(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                            .putExtra("command", 119));
                }
            } else if (this.featureFlags.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)) {
                logger.debug("sending CAPTIVE_PORTAL broadcast");
                dispatchIntent(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                        .putExtra("command", 118));
            }
        } catch (Throwable th) {
            logger.debug("Error performing captive portal check (dcp): " + th.getMessage());
        }

        return captivePortal;
    }

    private void dispatchIntent(Intent intent) {
        BroadcastHelper.send(getApplicationContext(), intent);
    }

    private void updateConnectivity(boolean captivePortal) {
        /* Inform portal settings of whether there's a captive portal or not */
        this.portalSettings.setWifiOnly(captivePortal);
        /* Inform proxy policy of whether there's a captive portal or not */
        this.proxyPolicy.setCaptivePortal(captivePortal);
    }
}
