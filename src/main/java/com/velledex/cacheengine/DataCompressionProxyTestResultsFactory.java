/*
 * Dagger factory for DataCompressionProxyTestResults with no dependencies. Each get() calls the
 * static CacheEngineModule.provideDataCompressionProxyAccessibilityTestResults and returns its
 * result, throwing from Preconditions.checkNotNull if it is null. create() is the sole entry
 * because the constructor is private.
 */
package com.velledex.cacheengine;

import com.velledex.proxyserver.DataCompressionProxyTestResults;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DataCompressionProxyTestResultsFactory implements Factory<DataCompressionProxyTestResults> {
  private final CacheEngineModule module;

  private DataCompressionProxyTestResultsFactory(CacheEngineModule module) {
    this.module = module;
  }

  @Override
  public DataCompressionProxyTestResults get() {
    return Preconditions.checkNotNull(
        CacheEngineModule.provideDataCompressionProxyAccessibilityTestResults(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataCompressionProxyTestResultsFactory create(CacheEngineModule module) {
    return new DataCompressionProxyTestResultsFactory(module);
  }
}
