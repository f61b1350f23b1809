/*
 * Handles, on an IntentService worker thread, the broadcasts that ServiceManager forwards: it
 * unwraps each one from its "nestedIntent" extra and dispatches on its action. Connectivity and
 * Wi-Fi state actions notify NetworkPathManager's listener and ServiceManagerState. ACTION_COMMAND
 * intents are switched on their "command" int, and hotspot and scan-result actions update hotspot
 * state or report the scan. Nearly all work is delegated to ServiceManagerState, SettingsStore and
 * NetworkMonitor, which are injected in onCreate before any intent is handled.
 */
package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.velledex.cache.ConnectionPolicy;
import com.velledex.managementconsole.MmcClient;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.RefreshState;
import com.velledex.common.client.ClientContext;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.ConnectionState;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.SystemEvents.SystemEventType;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.IntentParser;
import com.velledex.util.ServiceStarter;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * IntentService queues start requests and calls onHandleIntent for one at a time, so the handlers
 * below never run concurrently with each other.
 */
public class ServiceManagerIntentService extends IntentService {
    protected static final Logger log = LoggerProvider.INSTANCE.getLogger(ServiceManagerIntentService.class.getSimpleName());

    @Inject
    protected ConnectionPolicy connectionPolicy;
    @Inject
    protected SettingsStore prefs;
    @Inject
    protected PauseListener pauseListener;
    @Inject
    protected NetworkInfoProvider networkInfoProvider;
    @Inject
    protected NetworkInfo2 networkInfo2;
    @Inject
    protected ClientContext clientContext;
    @Inject
    protected ServiceManagerState serviceManagerState;
    @Inject
    protected PlatformRestrictions serviceIntentHelper;
    @Inject
    protected MmcClient mmcClient;
    @Inject
    protected NetworkMonitor networkMonitor;
    /**
     * Created in onCreate rather than injected; it receives every start intent, including null
     * ones, before the nested intent is examined.
     */
    protected IntentParser intentDispatcher;

    public ServiceManagerIntentService() {
        super(ServiceManagerIntentService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The parser is created and called with null before injection. Injected fields are set
        // only when component.inject returns, and onHandleIntent runs after onCreate, so they are
        // ready by then.
        intentDispatcher = new IntentParser(this);
        intentDispatcher.handleStartIntent(null);
        CacheEngineComponent component = (CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent();
        component.inject(this);
    }

    @Override
    protected void onHandleIntent(Intent startIntent) {
        // Called with the raw intent before the null checks, so the parser also sees null intents
        // and intents without a nested one.
        intentDispatcher.handleStartIntent(startIntent);

        if (startIntent == null) {
            return;  // nothing can be done if intent is null
        }
        // ServiceManager.onReceive stores the received broadcast under this key; an intent started
        // any other way without it is ignored.
        Intent nestedIntent = startIntent.getParcelableExtra("nestedIntent");
        if (nestedIntent == null) {
            return;  // nothing can be done without the original intent
        }

        final String action = nestedIntent.getAction();

        if (nestedIntent.getAction().equals("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION")) {
            serviceManagerState.cancelHeadsUpNotification(nestedIntent);
        } else if ("android.net.conn.RESTRICT_BACKGROUND_CHANGED".equals(action)) {
            serviceManagerState.onRestrictBackgroundChanged();
        } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action) ||
                "android.net.wifi.supplicant.CONNECTION_CHANGE".equals(action) ||
                "android.net.wifi.supplicant.STATE_CHANGE".equals(action) ||
                "android.net.wifi.WIFI_STATE_CHANGED".equals(action) ||
                "android.net.wifi.STATE_CHANGE".equals(action)) {


            Context applicationContext = getApplicationContext();

            // This value is only logged and passed to the listener; onConnectivityChanged below
            // receives the whole nested intent instead.
            NetworkInfo networkInfo = nestedIntent.getParcelableExtra("networkInfo");


            log.warn("conn change: {} dns: {} networkInfo: {}", action,
                    CacheUtilities.getDns(applicationContext),
                    networkInfo);

            // Only a NetworkPathManager exposes a listener. It receives the raw extra, which is
            // null when "networkInfo" is absent, before onConnectivityChanged runs.
            if (networkMonitor instanceof NetworkPathManager) {
                NetworkPathManager netMon = (NetworkPathManager) networkMonitor;
                if (netMon.networkInfoListener != null) {
                    netMon.networkInfoListener.onNetworkInfoChanged(networkInfo);
                }
            }

            serviceManagerState.onConnectivityChanged(nestedIntent);

        } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action)) {
            // A command intent without a "command" extra defaults to 500 and so starts the
            // service; ServiceManager's receiver defaults the same extra to -1, which is why such
            // an intent is forwarded here at all.
            int serviceCommand = nestedIntent.getIntExtra("command", 500);

            // Codes 513 and 512 only set NetworkMonitor's Wi-Fi flag and raise no event.
            if (serviceCommand == 513) {
                log.warn("CP: using wifi");
                networkMonitor.setUsingWifi(true);
            } else if (serviceCommand == 512) {
                log.warn("CP: using cellular");
                networkMonitor.setUsingWifi(false);
            } else if (serviceCommand == 500) {
                serviceManagerState.startService();
            } else if (serviceCommand == 501) {
                serviceManagerState.stopService();
            } else if (serviceCommand == 16) {
                log.warn("ACTION_COMMAND: REFRESH_CONNECTIONINFO");
                serviceManagerState.refreshConnectionInfo(null);
                // Example: an intent with "int" 0 marks the initial refresh as done after
                // refreshing; a missing extra reads as 1 and leaves the flag unchanged, and a
                // later 0 changes nothing once the flag is true.
                if (nestedIntent.getIntExtra("int", 1) == 0 && !RefreshState.INSTANCE.initialRefreshDone) {
                    RefreshState.INSTANCE.initialRefreshDone = true;
                }
            } else if (serviceCommand == 502) {
                log.warn("ACTION_COMMAND: START_SERVICE");
                Context context = getApplicationContext();
                // Unlike 500, which goes through serviceManagerState.startService, 502 starts the
                // client's service class directly and only when ENABLED is true.
                if (prefs.getBoolean(PreferenceKey.ENABLED)) {
                    log.warn("startService: enabled, starting service");
                    Intent serviceIntent = new Intent(context, clientContext.getServiceClass());
                    ServiceStarter.start(context, serviceIntent, serviceIntentHelper);
                } else {
                    log.warn("startService: Not enabled, not starting service");
                }
            } else if (serviceCommand == 122) {
                log.warn("ACTION_COMMAND: DOZE_MODE_ON");
                serviceManagerState.setDozeMode(true);
            } else if (serviceCommand == 123) {
                log.warn("ACTION_COMMAND: DOZE_MODE_OFF");
                serviceManagerState.setDozeMode(false);
            } else if (serviceCommand == 125) {
                log.warn("ACTION_COMMAND: POWER_SAVE_MODE_ON");
                serviceManagerState.setPowerSaveMode(true);
            } else if (serviceCommand == 126) {
                log.warn("ACTION_COMMAND: POWER_SAVE_MODE_OFF");
                serviceManagerState.setPowerSaveMode(false);
            } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && serviceCommand == 118) {
                // Sets the forwarding pause that command 119 in ServiceManager clears.
                serviceManagerState.setForwardingPaused(true);
            } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && serviceCommand == 116) {
                // The package name stored here is what ServiceManager.pauseApp resets on commands
                // 117 and 119; a missing "string" extra leaves PAUSE_APP unchanged and only logs.
                String packageName = nestedIntent.getStringExtra("string");
                if (packageName != null) {
                    log.warn("Pausing for f/g app: {}", packageName);

                    prefs.putString(PreferenceKey.PAUSE_APP, packageName);
                    serviceManagerState.onSystemEventAsync(SystemEventType.APPS_CHANGED);
                } else {
                    log.warn("INCOMPATIBLE_FOREGROUND_APP: No pausing app specified");
                }
            } else if (serviceCommand == 400) {
                // The state is set to STARTING before DCP_CHANGE is raised, so handlers of that
                // event see STARTING.
                serviceManagerState.setConnectionState(ConnectionState.STARTING);
                serviceManagerState.onSystemEventAsync(SystemEventType.DCP_CHANGE);

            } else if (serviceCommand == 505) {
                // The extra name is the key string of PreferenceKey.FCM_TOKEN. String.valueOf
                // makes a missing token log as null, and the store write runs on a new thread, so
                // it may complete after this handler returns.
                final String fcmToken = nestedIntent.getStringExtra(PreferenceKey.FCM_TOKEN.getKey());
                log.warn("Update FCM Token=".concat(String.valueOf(fcmToken)));



                // handle the new token on a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                       ServiceManagerIntentService.this.prefs.putString(PreferenceKey.FCM_TOKEN, fcmToken);
                    }
                }).start();

            } else if (serviceCommand == 509) {
                log.warn("PERMISSIONS_CHANGED");
                serviceManagerState.onSystemEventAsync(SystemEventType.APP_PERMISSIONS_CHANGE);
            } else if (serviceCommand == 510) {
                log.warn("REFRESH_PAUSING_STATE");
                serviceManagerState.onSystemEventAsync(SystemEventType.SERVICE_CHANGE);
            }

            else if (serviceCommand == 516) {
                log.warn("SvcMgr: Calling refreshNetworkInfo");
                // Example: ServiceManager.sendParcelableCommand with the key "networkInfo"
                // supplies the value here; otherwise the active network is queried, and on M or
                // newer with no active network the value stays null.
                NetworkInfo networkInfo = nestedIntent.getParcelableExtra("networkInfo");
                if (networkInfo == null) {
                    Context context = getApplicationContext();
                    ConnectivityManager connectivityManager =
                            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Network network = connectivityManager.getActiveNetwork();
                        if (network != null) {
                            networkInfo = connectivityManager.getNetworkInfo(network);
                        }
                    } else {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    }
                }

                log.warn("handleRefreshNetworkInfo: networkInfo ".concat(String.valueOf(networkInfo)));

                // A fresh intent carrying only the "networkInfo" extra goes to
                // onConnectivityChanged, the same method that handles the connectivity broadcasts
                // above.
                Intent intent = new Intent();
                intent.putExtra("networkInfo", networkInfo);

                serviceManagerState.onConnectivityChanged(intent);
            }

        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            // check wifi ap state
            int state = nestedIntent.getIntExtra("wifi_state", 0);
            boolean isWifiAP = false;
            // Only the last decimal digit of the state is compared: 3 and 13 both give true, 11
            // gives false, and a missing extra reads as 0 and gives false.
            if (3 == state % 10) {
                isWifiAP = true;
            }

            log.warn("android.net.wifi.WIFI_AP_STATE_CHANGED state: {} wifiManager.isWifiAP: {}", state, isWifiAP);
            serviceManagerState.setHotspotEnabled(isWifiAP);

        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // Scan results only trigger onScanResults; none of the intent's extras are read here.
            serviceManagerState.onScanResults();
        }


    }

}
