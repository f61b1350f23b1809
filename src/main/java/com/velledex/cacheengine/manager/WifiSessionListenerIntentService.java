package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Intent;
import android.net.TrafficStats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.store.datasource.WifiSessionsDataSource;
import com.velledex.common.store.rows.WifiSessionRow;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.VpnState;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.util.IntentParser;

import java.sql.SQLException;
import java.util.Objects;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Records a Wi-Fi session for each connection to a Wi-Fi network. The pause controller starts it
 * on each connectivity change: the session that lasts ends once the device is off its network
 * (SSID and BSSID), and a new one starts on another Wi-Fi network. A session is protected when
 * the engine runs (the VPN is up) with Secure Wi-Fi on at its start or at a later change on its
 * network, and boosted likewise with Wi-Fi Boost on; its bytes are the device's traffic
 * (TrafficStats) from its start to its end.
 */
public class WifiSessionListenerIntentService extends IntentService {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(WifiSessionListenerIntentService.class.getSimpleName());

    @Inject
    public DataUsageDataSourceFactory dataSources;
    @Inject
    public ConnectionPolicy connectivity;
    @Inject
    public CaptivePortalState wifiInfo;
    @Inject
    public NetworkInfoProvider network;
    @Inject
    public FeatureManager features;
    @Inject
    public ServiceManagerState serviceState;

    public WifiSessionListenerIntentService() {
        super("WifiSessionListenerIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(getApplicationContext()).getComponent()).inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new IntentParser(this).handleStartIntent(intent);
        boolean onWifi = connectivity.getActiveType() == ConnectionType.WIFI;
        String ssid = wifiInfo.getSsid();
        String bssid = wifiInfo.getBssid();
        boolean protect = serviceState.getVpnState() == VpnState.STARTED && features.isWifiPrivacyEnabled();
        boolean boost = serviceState.getVpnState() == VpnState.STARTED && features.isWifiBoostEnabled();
        long traffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        WifiSessionsDataSource sessions = dataSources.getWifiSessionSource();
        try {
            WifiSessionRow open = sessions.getOpenSession();
            if (open != null) {
                if (onWifi && Objects.equals(ssid, open.ssid) && Objects.equals(bssid, open.bssid)) {
                    open.protectedSession |= protect;
                    open.boosted |= boost;
                    sessions.update(open);
                    return;
                }
                open.endTime = System.currentTimeMillis();
                // The counters restart with the device.
                open.bytes = Math.max(0, traffic - open.startTraffic);
                sessions.update(open);
                log.warn("Wi-Fi session ended: ssid={} bytes={}", open.ssid, open.bytes);
            }
            if (onWifi) {
                WifiSessionRow session = new WifiSessionRow();
                session.ssid = ssid;
                session.bssid = bssid;
                session.secure = network.getCurrentNetwork().isSecure();
                session.protectedSession = protect;
                session.boosted = boost;
                session.startTime = System.currentTimeMillis();
                session.startTraffic = traffic;
                sessions.insert(session);
                log.warn("Wi-Fi session started: ssid={} protected={} boosted={}", ssid, protect, boost);
            }
        } catch (SQLException e) {
            log.error("Recording the Wi-Fi session", e);
        }
    }
}
