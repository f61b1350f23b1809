package com.velledex.cacheengine.manager;

import android.content.Context;

import javax.inject.Inject;

/**
 * The NetworkMonitor the module hands out: the network path manager whose paths the proxy
 * records its statistics against.
 */
public class ProxyStatsRecorder extends NetworkPathManager {

    @Inject
    public ProxyStatsRecorder(Context context) {
        super(context);
    }
}
