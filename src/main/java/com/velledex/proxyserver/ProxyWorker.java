package com.velledex.proxyserver;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.settings.ConnectionTypeInfo;

import javax.inject.Inject;

/**
 * The proxy's worker as the settings service drives it: per-app statistics, and the response
 * options it passes on to the engine context of the connection it serves.
 */
public class ProxyWorker implements ProxyServer, ProxyServerHandler {

    private final CacheEngineContext cacheEngineContext;
    private volatile boolean statsByApp;
    private volatile Thread thread;

    @Inject
    public ProxyWorker(CacheEngineContext cacheEngineContext) {
        this.cacheEngineContext = cacheEngineContext;
    }

    @Override
    public void setStatsByApp(boolean statsByApp) {
        this.statsByApp = statsByApp;
    }

    /** Limited when the config does not read per-app statistics from /proc. */
    @Override
    public boolean isLimitedMode() {
        return !MoboConfigInstance.get().getGlobal().isUseProcReader();
    }

    public ConnectionTypeInfo getConnectionInfo() {
        return cacheEngineContext.getCurrentNetwork();
    }

    public void setDuplicateResponseDetection(boolean enabled) {
        cacheEngineContext.setDuplicateResponse(enabled);
    }

    public void setChromeDcpCaching(boolean enabled) {
        cacheEngineContext.setChromeDcpCaching(enabled);
    }

    /** The thread the worker runs on, or null when it is not running. */
    public Thread getThread() {
        return thread;
    }
}
