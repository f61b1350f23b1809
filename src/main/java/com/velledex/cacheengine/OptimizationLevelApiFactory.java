/*
 * Supplies the NetworkInfo2 binding and, as a side effect, wires two config listeners onto the
 * EventBus. get builds a ConfigUpdateListener, gives it a ConfigHolder over the current
 * MoboConfigInstance, and registers it; it then builds a ServiceStatusConfigListener with a new
 * ServiceStatus and registers that too. Both listeners receive the same four resolved
 * dependencies. The value returned is the resolved AccountDataSource itself, so for this to
 * compile it must be a NetworkInfo2.
 */
package com.velledex.cacheengine;

import com.velledex.account.AccountDataSource;
import com.velledex.cache.EventBus;
import com.velledex.cacheengine.manager.OptimizationLevelManager;
import com.velledex.cacheengine.manager.ServiceStatusManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.settings.ConfigHolder;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.ServiceStatus;
import com.velledex.settings.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class OptimizationLevelApiFactory
implements Factory<NetworkInfo2>
{
    private final CacheEngineModule module;
    private final Provider<EventBus> eventBus;
    private final Provider<AccountDataSource> accountDataSource;
    private final Provider<DataCompressionProxyManager> dataCompressionProxyManager;
    private final Provider<CacheEngineContext> networkInfoProvider;
    private final Provider<SettingsStore> settingsStore;
    
    private OptimizationLevelApiFactory(final CacheEngineModule module, final Provider<EventBus> eventBus, final Provider<AccountDataSource> accountDataSource, final Provider<DataCompressionProxyManager> dataCompressionProxyManager, final Provider<CacheEngineContext> networkInfoProvider, final Provider<SettingsStore> settingsStore) {
        this.module = module;
        this.eventBus = eventBus;
        this.accountDataSource = accountDataSource;
        this.dataCompressionProxyManager = dataCompressionProxyManager;
        this.networkInfoProvider = networkInfoProvider;
        this.settingsStore = settingsStore;
    }
    
    public static OptimizationLevelApiFactory create(final CacheEngineModule cacheEngineModule, final Provider<EventBus> provider, final Provider<AccountDataSource> provider2, final Provider<DataCompressionProxyManager> provider3, final Provider<CacheEngineContext> provider4, final Provider<SettingsStore> provider5) {
        return new OptimizationLevelApiFactory(cacheEngineModule, provider, provider2, provider3, provider4, provider5);
    }
    
    @Override
    public final NetworkInfo2 get() {
        final CacheEngineModule module = this.module;
        final EventBus eventBus = this.eventBus.get();
        final AccountDataSource accountDataSource = this.accountDataSource.get();
        final DataCompressionProxyManager dataCompressionProxyManager = this.dataCompressionProxyManager.get();
        final CacheEngineContext networkInfoProvider = this.networkInfoProvider.get();
        final SettingsStore settingsStore = this.settingsStore.get();
        // Each get creates fresh listeners, so two calls leave four of them registered on the bus.
        final OptimizationLevelManager optimizationLevelManager = new ConfigUpdateListener(module, accountDataSource, dataCompressionProxyManager, networkInfoProvider, settingsStore);
        // The holder is set before register, so the listener already has its config when the bus
        // can first reach it.
        optimizationLevelManager.setConfigHolder(new ConfigHolder(MoboConfigInstance.get()));
        eventBus.register(optimizationLevelManager);
        final ServiceStatusManager serviceStatusManager = new ServiceStatusConfigListener(module, accountDataSource, dataCompressionProxyManager, networkInfoProvider, settingsStore);
        // Same order as above: the ServiceStatus is in place before registration.
        serviceStatusManager.setServiceStatus(new ServiceStatus());
        eventBus.register(serviceStatusManager);
        CacheEngineModule.log.debug("provideEffectiveOptimizationLevelAPI: {}", accountDataSource);
        // If the provider yields null, both listeners are already registered by the time
        // checkNotNull throws.
        return Preconditions.checkNotNull(accountDataSource, "Cannot return null from a non-@Nullable @Provides method");
    }
}
