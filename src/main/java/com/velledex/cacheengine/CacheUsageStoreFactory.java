/*
 * Builds the CacheUsageStore binding by taking the ProxyBitrateStore from its provider and wiring
 * two listeners around it before returning that same object. Each get() asks the EventBus,
 * SettingsStore and ProxyBitrateStore providers in turn. It then creates a BitrateConfigListener,
 * applies the current MoboConfigInstance configuration to it, registers it on the bus, and
 * registers a BitrateEventListener after it. The module instance is needed here, unlike a static
 * provider call, because both listeners are inner classes created with module.new.
 */
package com.velledex.cacheengine;

import com.velledex.cache.CacheUsageStore;
import com.velledex.cache.EventBus;
import com.velledex.cacheengine.manager.ConfigListener;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.ProxyBitrateStore;
import com.velledex.settings.ConfigHolder;
import com.velledex.settings.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheUsageStoreFactory implements Factory<CacheUsageStore> {
  private final CacheEngineModule module;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<SettingsStore> settingsProvider;

  private final Provider<ProxyBitrateStore> proxyBitrateStoreProvider;

  private CacheUsageStoreFactory(CacheEngineModule module, Provider<EventBus> eventBusProvider,
      Provider<SettingsStore> settingsProvider,
      Provider<ProxyBitrateStore> proxyBitrateStoreProvider) {
    this.module = module;
    this.eventBusProvider = eventBusProvider;
    this.settingsProvider = settingsProvider;
    this.proxyBitrateStoreProvider = proxyBitrateStoreProvider;
  }

  @Override
  public CacheUsageStore get() {
    EventBus eventBus = eventBusProvider.get();
    settingsProvider.get();
    ProxyBitrateStore bitrateManager = proxyBitrateStoreProvider.get();
    ConfigListener bitrateListener = module.new BitrateConfigListener(bitrateManager);
    // Seeds the listener with the configuration current at creation time, ahead of any event
    // delivered through the bus.
    bitrateListener.applyConfig(new ConfigHolder(MoboConfigInstance.get()));
    eventBus.register(bitrateListener);
    eventBus.register(module.new BitrateEventListener(bitrateManager));
    CacheEngineModule.LOGGER.debug("provideBitrateManager: {}", bitrateManager.toString());
    return Preconditions.checkNotNull(
        bitrateManager, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CacheUsageStoreFactory create(CacheEngineModule module,
      Provider<EventBus> eventBusProvider, Provider<SettingsStore> settingsProvider,
      Provider<ProxyBitrateStore> proxyBitrateStoreProvider) {
    return new CacheUsageStoreFactory(module, eventBusProvider, settingsProvider, proxyBitrateStoreProvider);
  }
}
