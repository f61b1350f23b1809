/*
 * Dagger factory for DataCompressionProxy. Each get() pulls one instance from each of seven
 * providers and hands them, in parameter order, to the static
 * CacheEngineModule.provideDataCompressionProxy, which builds the proxy. The factory keeps no
 * cached instance, so every call fetches new arguments and runs the static method again. A null
 * return makes Preconditions.checkNotNull throw with the message shown. Instances come only from
 * create(), which forwards its arguments unchanged to the private constructor.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.WifiPrivacyManager;
import com.velledex.cache.CaptivePortalState;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.proxyserver.DataCompressionProxyTestResults;
import com.velledex.proxyserver.DataCompressionProxy;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DataCompressionProxyFactory implements Factory<DataCompressionProxy> {
  private final CacheEngineModule module;

  /**
   * Supplies the CacheEngineContext passed as the first argument of provideDataCompressionProxy.
   */
  private final Provider<CacheEngineContext> networkInfoProvider;

  private final Provider<SettingsStore> settingsProvider;

  /**
   * Supplies the DataCompressionProxyTestResults passed as the third argument.
   */
  private final Provider<DataCompressionProxyTestResults> accessibilityTestResultsProvider;

  private final Provider<WifiPrivacyManager> wifiPrivacyManagerProvider;

  private final Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;

  private final Provider<NetworkInfo2> networkInfo2Provider;

  private final Provider<CaptivePortalState> captivePortalStateProvider;

  private DataCompressionProxyFactory(CacheEngineModule module,
      Provider<CacheEngineContext> networkInfoProvider,
      Provider<SettingsStore> settingsProvider,
      Provider<DataCompressionProxyTestResults> accessibilityTestResultsProvider,
      Provider<WifiPrivacyManager> wifiPrivacyManagerProvider,
      Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider,
      Provider<NetworkInfo2> networkInfo2Provider,
      Provider<CaptivePortalState> captivePortalStateProvider) {
    this.module = module;
    this.networkInfoProvider = networkInfoProvider;
    this.settingsProvider = settingsProvider;
    this.accessibilityTestResultsProvider = accessibilityTestResultsProvider;
    this.wifiPrivacyManagerProvider = wifiPrivacyManagerProvider;
    this.dataCompressionProxyManagerProvider = dataCompressionProxyManagerProvider;
    this.networkInfo2Provider = networkInfo2Provider;
    this.captivePortalStateProvider = captivePortalStateProvider;
  }

  @Override
  public DataCompressionProxy get() {
    // Java evaluates the arguments left to right, so on each call the providers are invoked in
    // this order: context, settings, test results, Wi-Fi privacy manager, proxy manager,
    // NetworkInfo2, captive-portal state.
    return Preconditions.checkNotNull(
        CacheEngineModule.provideDataCompressionProxy(networkInfoProvider.get(), settingsProvider.get(), accessibilityTestResultsProvider.get(), wifiPrivacyManagerProvider.get(), dataCompressionProxyManagerProvider.get(), networkInfo2Provider.get(), captivePortalStateProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static DataCompressionProxyFactory create(CacheEngineModule module,
      Provider<CacheEngineContext> networkInfoProvider, Provider<SettingsStore> settingsProvider,
      Provider<DataCompressionProxyTestResults> accessibilityTestResultsProvider,
      Provider<WifiPrivacyManager> wifiPrivacyManagerProvider,
      Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider,
      Provider<NetworkInfo2> networkInfo2Provider,
      Provider<CaptivePortalState> captivePortalStateProvider) {
    return new DataCompressionProxyFactory(module, networkInfoProvider, settingsProvider, accessibilityTestResultsProvider, wifiPrivacyManagerProvider, dataCompressionProxyManagerProvider, networkInfo2Provider, captivePortalStateProvider);
  }
}
