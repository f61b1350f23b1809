/*
 * Implements DataCompressionProxyStarter. Each startProxy call builds a fresh DataCompressionProxy
 * from the shared engine context, settings, test results, notification state, manager and network
 * info captured at construction, plus that call's boolean and callback, and starts it at once.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.DataCompressionProxyStarter;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.proxyserver.DataCompressionProxy;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;
import com.velledex.proxyserver.DataCompressionProxyTestResults;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.Callback;

final class ProxyStartListener implements DataCompressionProxyStarter {
  final CacheEngineModule module;
  final CacheEngineContext engineContext;
  final SettingsStore settings;
  final DataCompressionProxyTestResults testResults;
  final DataCompressionProxyNotificationState notificationState;
  final DataCompressionProxyManager manager;
  final NetworkInfo2 networkInfo;

  ProxyStartListener(CacheEngineModule aThis, CacheEngineContext engineContext,
                              SettingsStore settings,
                              DataCompressionProxyTestResults testResults,
                              DataCompressionProxyNotificationState notificationState,
                              DataCompressionProxyManager manager,
                              NetworkInfo2 networkInfo)
  {
    this.module = aThis;
    this.engineContext = engineContext;
    this.settings = settings;
    this.testResults = testResults;
    this.notificationState = notificationState;
    this.manager = manager;
    this.networkInfo = networkInfo;
  }
  /**
   * The fields keep no reference to the proxy after start(), so repeated calls each build and
   * start a separate proxy, all sharing the captured dependencies.
   */
  @Override public void startProxy(boolean s, Callback<String> cb) {
    DataCompressionProxy dcp = new DataCompressionProxy(
        engineContext, settings, testResults, notificationState,
        manager, networkInfo, s, cb);
    dcp.start();
  }
}
