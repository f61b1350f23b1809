package com.velledex.cacheengine.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.EventBus;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.common.client.ClientContext;
import com.velledex.common.client.ServiceMode;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.store.rows.NetworkAccessPointRow;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.platform.broadcast.BroadcastHelper;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.Callback;
import com.velledex.settings.ConnectionState;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.SystemEvents.SystemEventType;
import com.velledex.settings.TrialSurveyManager;
import com.velledex.settings.VpnState;
import com.velledex.settings.WifiSecurityType;
import com.velledex.util.NetworkUtils;
import com.velledex.util.ServiceStarter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The VPN client's pause controller: reads the connection from Android's ConnectivityManager and
 * WifiManager, and pauses, pauses for an app and resumes the VPN service through the app's
 * commands (113 VPN_PAUSE, its "string" extra naming the app; 114 VPN_RESUME). It also keeps the
 * service and VPN states the service reports, broadcasting each service state set (ACTION_STATE).
 */
@Singleton
public class VpnPauseController extends AbstractPauseController implements StateHolder {

    private static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";

    private final Context context;
    private final PlatformRestrictions restrictions;
    private volatile int serviceState = 0;
    private volatile VpnState vpnState = VpnState.STOPPED;
    private volatile boolean paused;
    private volatile boolean forwardingPaused;

    @Inject
    public VpnPauseController(Context context, PlatformRestrictions restrictions,
            AutoSecureController serviceManager, SettingsStore preferences, CaptivePortalState wifiInfo,
            ConnectionPolicy connectivity, NetworkInfoProvider networkMonitor, NetworkInfo2 sessionTracker,
            ClientContext deviceState, DataUsageDataSourceFactory configStore, TelephonyManager2 telephonyManager,
            TrafficRedirector trafficRedirector, ProxyController proxyController, EventBus eventPublisher,
            WifiPauser wifiPauser, MitmBaseAction connectionRecorder, NetworkMonitor vpnRouter,
            TrialSurveyManager trialChecker, CacheManager pauseNotifier) {
        super(serviceManager, preferences, wifiInfo, connectivity, networkMonitor, sessionTracker, deviceState,
                configStore, telephonyManager, trafficRedirector, proxyController, eventPublisher, wifiPauser,
                connectionRecorder, vpnRouter, trialChecker, pauseNotifier);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.restrictions = restrictions;
    }

    /** Runs from the base constructor: only the base's fields are set, none of this class's. */
    @Override
    protected void initialize() {
        logger.warn("Pause controller created, state={}", state);
    }

    @Override
    protected void setNetworkType(int networkType) {
        logger.debug("Network type {}", networkType);
    }

    @Override
    protected void pauseService() {
        paused = true;
        sendCommand(new Intent(ACTION_COMMAND).putExtra("command", 113));
    }

    @Override
    protected void pauseForApp(String app) {
        paused = true;
        sendCommand(new Intent(ACTION_COMMAND).putExtra("command", 113).putExtra("string", app));
    }

    @Override
    protected void resumeService() {
        paused = false;
        sendCommand(new Intent(ACTION_COMMAND).putExtra("command", 114));
    }

    private void sendCommand(Intent intent) {
        BroadcastHelper.send(context, intent);
    }

    /**
     * The active network stands for the connection; the handle (a NetworkInfo from a
     * connectivity broadcast) only when Android reports none.
     */
    @Override
    protected WifiStatus getConnectionInfo(Object handle) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (info == null && handle instanceof NetworkInfo) {
            info = (NetworkInfo) handle;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wifiManager == null ? null : wifiManager.getConnectionInfo();

        WifiStatus status = new WifiStatus();
        status.network = info != null && info.isConnectedOrConnecting();
        status.connected = info != null && info.isConnected();
        if (info != null) {
            status.networkType = info.getType();
            status.typeName = info.getTypeName();
            NetworkInfo.DetailedState detailed = info.getDetailedState();
            status.blocked = detailed == NetworkInfo.DetailedState.BLOCKED;
            status.authenticating = detailed == NetworkInfo.DetailedState.AUTHENTICATING;
        }
        if (status.connected) {
            if (info.isRoaming()) {
                status.connectionType = ConnectionType.ROAMING;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                status.connectionType = ConnectionType.WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                status.connectionType = ConnectionType.CELLULAR;
            }
        }
        status.wifiOn = wifiManager != null && wifiManager.isWifiEnabled();
        status.wifiEnabled = status.wifiOn && info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        status.wifiLinked = status.wifiEnabled && status.connected;
        status.invalidated = !status.wifiLinked;
        SupplicantState supplicant = wifi == null ? null : wifi.getSupplicantState();
        if (supplicant != null) {
            status.supplicantState = supplicant.name();
            status.authenticating |= supplicant == SupplicantState.AUTHENTICATING
                    || supplicant == SupplicantState.FOUR_WAY_HANDSHAKE
                    || supplicant == SupplicantState.GROUP_HANDSHAKE;
        }
        status.hotspotOn = isWifiApEnabled(wifiManager);
        if (status.connected) {
            status.sessionKey = status.connectionType.name() + ":"
                    + (status.connectionType == ConnectionType.WIFI ? wifiInfo.getSsid() : info.getSubtypeName());
        }
        status.vpnConnected = vpnState == VpnState.STARTED;
        status.vpnDropped = status.vpnConnected && !hasVpnNetwork(connectivityManager);
        status.vpnPaused = paused;
        return status;
    }

    /** The access point's state is not public API; where it can't be read it counts as off. */
    private static boolean isWifiApEnabled(WifiManager wifiManager) {
        if (wifiManager == null) {
            return false;
        }
        try {
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Throwable unavailable) {
            return false;
        }
    }

    private static boolean hasVpnNetwork(ConnectivityManager connectivityManager) {
        if (connectivityManager == null) {
            return false;
        }
        for (android.net.Network network : connectivityManager.getAllNetworks()) {
            android.net.NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the new access point and the id under which its traffic is counted
     * (NETWORK_ACCESS_POINT_ID, read by the statistics).
     */
    @Override
    protected void updateBssid(String bssid, String ssid) {
        preferences.putString(PreferenceKey.BSSID, bssid);
        NetworkAccessPointRow row = new NetworkAccessPointRow();
        row.apType = ConnectionType.WIFI.name();
        row.networkAccessPointId = bssid;
        row.networkId = ssid;
        try {
            configStore.getNetworkAccessPointDataSource().insert(row);
            preferences.putLong(PreferenceKey.NETWORK_ACCESS_POINT_ID, row.id);
        } catch (Exception e) {
            logger.error("Unable to record access point {}", bssid, e);
            preferences.putLong(PreferenceKey.NETWORK_ACCESS_POINT_ID, 0L);
        }
    }

    /** Wi-Fi is linked: a network change is checked for a captive portal, which then rechecks itself. */
    @Override
    protected void onConnectionEvent(SystemEventType event) {
        if (event == SystemEventType.CONNECTION_CHANGE) {
            ServiceStarter.start(context, new Intent(context, CaptivePortalCheckTaskService.class), restrictions);
        }
    }

    /** A new Wi-Fi network to warn about: the Secure Wi-Fi service weighs the licence and warns. */
    @Override
    protected void onConnectionRestricted(SystemEventType event) {
        ServiceStarter.start(context, new Intent(context, SecureWifiIntentService.class)
                .putExtra("extraInfo", event.ordinal()), restrictions);
    }

    /** Brings the engine's record of the current network (type, security) up to date. */
    @Override
    protected void refreshNetwork() {
        if (!(networkMonitor instanceof CacheEngineContext)) {
            return;
        }
        ConnectionType type = connectivity.getActiveType();
        ConnectionTypeInfo current = networkMonitor.getCurrentNetwork();
        String subType;
        WifiSecurityType securityType = null;
        if (type == ConnectionType.WIFI) {
            securityType = NetworkUtils.getSecurityType(context, type, true);
            subType = NetworkUtils.getNetworkState(context, type);
        } else {
            subType = current.connectionType == type ? current.subType : null;
        }
        ((CacheEngineContext) networkMonitor).updateConnection(type, subType, securityType, preferences, sessionTracker);
    }

    @Override
    public int getState() {
        return serviceState;
    }

    @Override
    public int setState(int state) {
        serviceState = state;
        logger.warn("Service state {}", state);
        BroadcastHelper.send(context, new Intent(CacheStateReceiver.ACTION_STATE).putExtra("state", state));
        return serviceState;
    }

    @Override
    public VpnState getVpnState() {
        return vpnState;
    }

    @Override
    public void setVpnState(VpnState vpnState) {
        this.vpnState = vpnState;
    }

    @Override
    public void setConnectionState(ConnectionState connectionState) {
        updateRedirectState(connectionState);
    }

    /** Starts the client's service when the service is enabled. */
    @Override
    public void startService() {
        if (!preferences.getBoolean(PreferenceKey.ENABLED)) {
            logger.warn("startService: not enabled");
            return;
        }
        ServiceStarter.start(context, new Intent(context, deviceState.getServiceClass()), restrictions);
    }

    /** A VPN service stops itself on VPN_DISABLE (112); another is stopped directly. */
    @Override
    public void stopService() {
        if (deviceState.getServiceMode() == ServiceMode.VPN) {
            sendCommand(new Intent(ACTION_COMMAND).putExtra("command", 112));
        } else {
            context.stopService(new Intent(context, deviceState.getServiceClass()));
        }
    }

    /** Whether the pausing state, evaluated for the event, keeps the service paused. */
    @Override
    public boolean isPausedFor(SystemEventType event) {
        return onSystemEventSync(event);
    }

    /** Decides on the pausing state again, then has the Wi-Fi sessions follow the change. */
    @Override
    public void onConnectivityChanged(Intent intent) {
        onNetworkChanged(intent == null ? null : intent.getParcelableExtra("networkInfo"));
        ServiceStarter.start(context, new Intent(context, WifiSessionListenerIntentService.class), restrictions);
    }

    /** The service resets its network test (515); the state is then decided again. */
    @Override
    public void onRestrictBackgroundChanged() {
        sendCommand(new Intent(ACTION_COMMAND).putExtra("command", 515));
        onSystemEventAsync(SystemEventType.BACKGROUND_RESTRICTIONS_CHANGE);
    }

    /** The access point's security is read from the scan results: decide again once it is known or changed. */
    @Override
    public void onScanResults() {
        if (connectivity.getActiveType() != ConnectionType.WIFI) {
            return;
        }
        String securityType = NetworkUtils.getSecurityType(context, ConnectionType.WIFI, true).toString();
        if (!securityType.equals(networkMonitor.getCurrentNetwork().getSecurityType())) {
            onSystemEventAsync(SystemEventType.CONNECTION_CHANGE);
        }
    }

    @Override
    public void refreshConnectionInfo(Callback<Void> done) {
        onSystemEventAsync(SystemEventType.CONNECTION_CHANGE);
        if (done != null) {
            done.callback(null);
        }
    }

    @Override
    public void cancelHeadsUpNotification(Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(BaseSecureWifiHeadsUpNotificationBroadcastReceiver.NOTIFICATION_ID);
    }

    /** Reports whether the network blocks the VPN's traffic (background data restricted). */
    @Override
    public void testNetwork(Callback<Boolean> blocked) {
        NetworkUtils.testConnection(context, blocked, null);
    }

    /**
     * Whether safe DNS is held back: its forwarding pauses while a captive portal is up (command
     * 118, sent only with safe DNS on) until the portal is left (119).
     */
    @Override
    public boolean isSafeDnsEnabled() {
        return forwardingPaused;
    }

    /** Forwarding pauses for a captive portal, which the pausing rules weigh too. */
    @Override
    public void setForwardingPaused(boolean paused) {
        forwardingPaused = paused;
        setCaptivePortal(paused);
    }
}
