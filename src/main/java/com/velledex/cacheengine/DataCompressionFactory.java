/*
 * Dagger factory for NetworkInfoProvider. Each get() takes a fresh value from the
 * DataCompressionProxyManager provider and passes it to the static
 * CacheEngineModule.provideCacheEngineContext. If that method returns null,
 * Preconditions.checkNotNull throws with the message shown. Instances come only from create(), as
 * the constructor is private.
 */
package com.velledex.cacheengine;

import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.proxy.network.NetworkInfoProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataCompressionFactory implements Factory<NetworkInfoProvider> {
  private final CacheEngineModule module;

  private final Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;

  private DataCompressionFactory(CacheEngineModule module,
      Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider) {
    this.module = module;
    this.dataCompressionProxyManagerProvider = dataCompressionProxyManagerProvider;
  }

  @Override
  public NetworkInfoProvider get() {
    return Preconditions.checkNotNull(
        CacheEngineModule.provideCacheEngineContext(dataCompressionProxyManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataCompressionFactory create(CacheEngineModule module,
      Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider) {
    return new DataCompressionFactory(module, dataCompressionProxyManagerProvider);
  }
}
