package com.velledex.proxyserver;

import com.velledex.settings.ProxyMode;

/**
 * The proxy's debug mode, as the debug settings last set it (DEBUG_MODE): normal caching unless
 * a debug mode was chosen.
 */
public final class ProxyDebugConfig {

    public static volatile ProxyMode mode = ProxyMode.NORMAL;

    private ProxyDebugConfig() {
    }
}
