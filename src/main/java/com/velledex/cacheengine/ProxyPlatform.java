package com.velledex.cacheengine;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.BandwidthEstimator;
import com.velledex.cache.CacheUsageStore;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.ConnectionPolicy;
import com.velledex.cache.ServerQuotaManager;
import com.velledex.cacheengine.manager.PauseListener;
import com.velledex.cacheengine.manager.PlatformResources;
import com.velledex.cacheengine.manager.ProxyServiceManagerAPI;
import com.velledex.cacheengine.manager.ProxyWorkerManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.connector.ConnectorRegistry;
import com.velledex.cache.aggregation.intermediate.DataUsageIntermediateStorage;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.proxy.RestrictNetworkFilter;
import com.velledex.proxyserver.DataCompressionProxy;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;
import com.velledex.proxyserver.DataCompressionProxyTestResults;
import com.velledex.proxyserver.ActivityStats;
import com.velledex.proxyserver.ConnectionOwnerStats;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.ProxyWorker;
import com.velledex.service.ConnectionChangeEventSource;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.support.files.FileAccessor;

import java.net.InetSocketAddress;

import org.slf4j.Logger;

/**
 * What the running proxy offers its workers: the foreground app (from the usage stats the user
 * let the app read), the connection, the settings and cache store, the per-app network
 * restrictions, the domain prompt, and failure reports to the client controller.
 */
public class ProxyPlatform implements ForegroundAppHandler {

    private static final Logger log = LoggerProvider.INSTANCE.getLogger(ProxyPlatform.class.getSimpleName());

    /** How far back the usage events are read for the latest app moved to the foreground. */
    static final long FOREGROUND_WINDOW_MILLIS = 60L * 1000L;

    private final Context context;
    private final PauseListener clientController;
    private final CacheEngineContext cacheEngineContext;
    private final ConnectionPolicy connectionPolicy;
    private final CacheUsageStore cacheStore;
    private final SettingsStore settings;
    private final RestrictNetworkFilter restrictNetworkFilter;
    private final ConnectorRegistry registry = new ConnectorRegistry();
    private final ActivityStats activityStats;

    public ProxyPlatform(Context context,
                         PauseListener clientController,
                         CacheEngineContext cacheEngineContext,
                         DataCompressionProxyManager dataCompressionProxyManager,
                         ConnectionPolicy connectionPolicy,
                         CacheUsageStore cacheStore,
                         BandwidthEstimator bandwidthEstimator,
                         ProxyWorker proxyWorker,
                         ProxyServiceManagerAPI proxyServiceManager,
                         ProxyWorkerManager proxyWorkerManager,
                         SettingsStore settings,
                         DataUsageIntermediateStorage dataUsageDataSource,
                         DataCompressionProxy dataCompressionProxy,
                         DataCompressionProxyTestResults dataCompressionProxyTestResults,
                         DataCompressionProxyNotificationState dcpNotificationState,
                         ConnectionChangeEventSource connectionChangeEventSource,
                         NetworkInfo2 networkInfo,
                         RestrictNetworkFilter restrictNetworkFilter,
                         PlatformResources platformResources,
                         ServerQuotaManager serverQuotaManager,
                         FileAccessor fileAccessor,
                         CaptivePortalState ssidPreferences) {
        this.context = context;
        this.activityStats = new ConnectionOwnerStats(context);
        this.clientController = clientController;
        this.cacheEngineContext = cacheEngineContext;
        this.connectionPolicy = connectionPolicy;
        this.cacheStore = cacheStore;
        this.settings = settings;
        this.restrictNetworkFilter = restrictNetworkFilter;
    }

    /** The latest app moved to the foreground in the last minute, or null when not known. */
    @Override
    public ActivityStats getActivityStats() {
        return activityStats;
    }

    @Override
    public String getForegroundApp() {
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStats == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(now - FOREGROUND_WINDOW_MILLIS, now);
        String foreground = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? UsageEvents.Event.ACTIVITY_RESUMED : UsageEvents.Event.MOVE_TO_FOREGROUND)) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }

    @Override
    public ConnectionType getConnectionType() {
        return connectionPolicy.getActiveType();
    }

    @Override
    public ConnectionTypeInfo getTypeInfo() {
        return cacheEngineContext.getCurrentNetwork();
    }

    @Override
    public SettingsStore getSettings() {
        return settings;
    }

    @Override
    public CacheUsageStore getCacheStore() {
        return cacheStore;
    }

    @Override
    public boolean isAllowed(int uid, String host) {
        return restrictNetworkFilter.isAllowed(uid, host);
    }

    /** Opens the domain prompt; its answer comes back under the request id. */
    @Override
    public void requestDomainDecision(String host, Integer requestId) {
        Class<?> dialog = CacheUtilities.getDomainBlacklistDialogActivityClass();
        if (dialog == null) {
            log.warn("No domain dialog for {}", host);
            return;
        }
        context.startActivity(new Intent(context, dialog)
                .putExtra("domain", host)
                .putExtra("request_id", requestId.intValue())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void recordUdpFlow(int protocol, InetSocketAddress source, InetSocketAddress destination) {
        log.debug("UDP flow: protocol={} {} -> {}", protocol, source, destination);
    }

    @Override
    public void reportFailure(String reason) {
        log.error("Proxy failure: {}", reason);
        clientController.onError();
    }

    @Override
    public ConnectorRegistry getRegistry() {
        return registry;
    }
}
