package com.velledex.cacheengine;

import com.velledex.cache.ConnectionPolicy;
import com.velledex.cacheengine.manager.ConnectionDetailsManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory that passes a ConnectionDetailsManager to the static provideConnectionDetailsManager on
 * each get(). The module field is held but unused here, and a null result throws.
 */
public final class ConnectionPolicyFactory implements Factory<ConnectionPolicy> {
  private final CacheEngineModule module;

  private final Provider<ConnectionDetailsManager> connectionDetailsProvider;

  private ConnectionPolicyFactory(CacheEngineModule module,
      Provider<ConnectionDetailsManager> connectionDetailsProvider) {
    this.module = module;
    this.connectionDetailsProvider = connectionDetailsProvider;
  }

  @Override
  public ConnectionPolicy get() {
    return Preconditions.checkNotNull(
        CacheEngineModule.provideConnectionDetailsManager(connectionDetailsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ConnectionPolicyFactory create(CacheEngineModule module,
      Provider<ConnectionDetailsManager> connectionDetailsProvider) {
    return new ConnectionPolicyFactory(module, connectionDetailsProvider);
  }
}
