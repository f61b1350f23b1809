/*
 * A Dagger factory for the DataCompressionProxyStarter binding. get resolves each dependency
 * provider and hands the results, together with the module, to a new ProxyStartListener. The
 * constructor is private, so create is the only way to build the factory.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.DataCompressionProxyStarter;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.proxyserver.DataCompressionProxyNotificationState;
import com.velledex.proxyserver.DataCompressionProxyTestResults;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the DataCompressionProxyStarter binding; the module and six dependency providers are
 * fixed when the factory is created.
 */
public final class DataCompressionProxyStarterFactory
implements Factory<DataCompressionProxyStarter>
{
    /**
     * Passed as the first ProxyStartListener argument; get reads it but calls nothing on it.
     */
    private final CacheEngineModule module;
    /**
     * Supplies the CacheEngineContext given as the second ProxyStartListener argument.
     */
    private final Provider<CacheEngineContext> networkInfoProvider;
    private final Provider<SettingsStore> settingsStore;
    /**
     * Supplies the DataCompressionProxyTestResults argument.
     */
    private final Provider<DataCompressionProxyTestResults> proxyServerHelper;
    /**
     * Supplies the DataCompressionProxyNotificationState argument.
     */
    private final Provider<DataCompressionProxyNotificationState> proxyServerDelegate;
    private final Provider<DataCompressionProxyManager> dataCompressionProxyManager;
    private final Provider<NetworkInfo2> networkInfo2;
    
    private DataCompressionProxyStarterFactory(final CacheEngineModule module, final Provider<CacheEngineContext> networkInfoProvider, final Provider<SettingsStore> settingsStore, final Provider<DataCompressionProxyTestResults> proxyServerHelper, final Provider<DataCompressionProxyNotificationState> proxyServerDelegate, final Provider<DataCompressionProxyManager> dataCompressionProxyManager, final Provider<NetworkInfo2> networkInfo2) {
        this.module = module;
        this.networkInfoProvider = networkInfoProvider;
        this.settingsStore = settingsStore;
        this.proxyServerHelper = proxyServerHelper;
        this.proxyServerDelegate = proxyServerDelegate;
        this.dataCompressionProxyManager = dataCompressionProxyManager;
        this.networkInfo2 = networkInfo2;
    }
    
    /**
     * Each parameter has a distinct Provider type, so passing them in the wrong order fails to
     * compile. They are stored unchecked, and a null provider fails only when get calls it.
     */
    public static DataCompressionProxyStarterFactory create(final CacheEngineModule cacheEngineModule, final Provider<CacheEngineContext> provider, final Provider<SettingsStore> provider2, final Provider<DataCompressionProxyTestResults> provider3, final Provider<DataCompressionProxyNotificationState> provider4, final Provider<DataCompressionProxyManager> provider5, final Provider<NetworkInfo2> provider6) {
        return new DataCompressionProxyStarterFactory(cacheEngineModule, provider, provider2, provider3, provider4, provider5, provider6);
    }
    
    /**
     * Every call resolves all six providers again and builds a new ProxyStartListener, so
     * repeated calls return distinct starters.
     */
    @Override
    public final DataCompressionProxyStarter get() {
        final CacheEngineModule module = this.module;
        // Providers are resolved in field order; if one throws, the later ones are not called and
        // no starter is built.
        final CacheEngineContext networkInfoProvider = this.networkInfoProvider.get();
        final SettingsStore settingsStore = this.settingsStore.get();
        final DataCompressionProxyTestResults proxyServerHelper = this.proxyServerHelper.get();
        final DataCompressionProxyNotificationState proxyServerDelegate = this.proxyServerDelegate.get();
        final DataCompressionProxyManager dataCompressionProxyManager = this.dataCompressionProxyManager.get();
        final NetworkInfo2 networkInfo2 = this.networkInfo2.get();
        // checkNotNull cannot fail here because new never yields null; its message is the generic
        // one for non-nullable bindings.
        return Preconditions.checkNotNull(new ProxyStartListener(module, networkInfoProvider, settingsStore, proxyServerHelper, proxyServerDelegate, dataCompressionProxyManager, networkInfo2), "Cannot return null from a non-@Nullable @Provides method");
    }
}
