/*
 * Dagger factory for DataCompressionProxyNotificationState. Each get() fetches a
 * WifiPrivacyManager from its provider and passes it to the static
 * CacheEngineModule.provideDataCompressionProxyNotificationState, returning that result. No
 * instance is cached here, so each call runs the static method again. A null result makes
 * Preconditions.checkNotNull throw with the message shown. Instances come only from create(), as
 * the constructor is private.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.WifiPrivacyManager;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataCompressionProxyNotificationStateFactory implements Factory<DataCompressionProxyNotificationState> {
  private final CacheEngineModule module;

  private final Provider<WifiPrivacyManager> wifiPrivacyManagerProvider;

  private DataCompressionProxyNotificationStateFactory(CacheEngineModule module,
      Provider<WifiPrivacyManager> wifiPrivacyManagerProvider) {
    this.module = module;
    this.wifiPrivacyManagerProvider = wifiPrivacyManagerProvider;
  }

  @Override
  public DataCompressionProxyNotificationState get() {
    return Preconditions.checkNotNull(
        CacheEngineModule.provideDataCompressionProxyNotificationState(wifiPrivacyManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataCompressionProxyNotificationStateFactory create(CacheEngineModule module,
      Provider<WifiPrivacyManager> wifiPrivacyManagerProvider) {
    return new DataCompressionProxyNotificationStateFactory(module, wifiPrivacyManagerProvider);
  }
}
