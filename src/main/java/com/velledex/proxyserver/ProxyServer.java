package com.velledex.proxyserver;

/**
 * The running proxy as the settings screens and the reminder handler see it: whether statistics
 * are kept per app, and whether it runs in limited mode (no per-app statistics to offer).
 */
public interface ProxyServer {

    void setStatsByApp(boolean statsByApp);

    boolean isLimitedMode();
}
