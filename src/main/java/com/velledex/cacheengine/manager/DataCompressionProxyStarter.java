package com.velledex.cacheengine.manager;

import com.velledex.settings.Callback;

/**
 * Starts a data compression proxy whose accessibility is given, reporting to the callback.
 */
public interface DataCompressionProxyStarter {

    void startProxy(boolean accessible, Callback<String> callback);
}
