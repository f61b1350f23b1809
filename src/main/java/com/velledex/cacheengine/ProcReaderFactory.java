/*
 * Supplies the ProcReader binding. get takes the reader from the ProcReaderProvider and wraps it
 * in a StatsByAppSettingListener keyed by the STATS_BY_APP preference. It initializes that
 * listener, registers it on the EventBus, and then returns the reader itself. Each call builds and
 * registers one more listener around whatever reader the provider hands back.
 */
package com.velledex.cacheengine;

import com.velledex.cache.EventBus;
import com.velledex.cacheengine.manager.ProcReaderManager;
import com.velledex.proxyserver.ProcReader;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PreferenceValue;
import com.velledex.settings.SettingsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProcReaderFactory
implements Factory<ProcReader>
{
    private final CacheEngineModule module;
    private final Provider<EventBus> eventBus;
    private final Provider<SettingsStore> settingsStore;
    private final Provider<ProcReaderProvider> procReaderProvider;
    
    private ProcReaderFactory(final CacheEngineModule module, final Provider<EventBus> eventBus, final Provider<SettingsStore> settingsStore, final Provider<ProcReaderProvider> procReaderProvider) {
        this.module = module;
        this.eventBus = eventBus;
        this.settingsStore = settingsStore;
        this.procReaderProvider = procReaderProvider;
    }
    
    public static ProcReaderFactory create(final CacheEngineModule cacheEngineModule, final Provider<EventBus> provider, final Provider<SettingsStore> provider2, final Provider<ProcReaderProvider> provider3) {
        return new ProcReaderFactory(cacheEngineModule, provider, provider2, provider3);
    }
    
    @Override
    public final ProcReader get() {
        final CacheEngineModule module = this.module;
        final EventBus eventBus = this.eventBus.get();
        final SettingsStore settingsStore = this.settingsStore.get();
        // The ProcReaderProvider is requested from its Provider on every call and then asked for
        // its reader; whether repeated calls share a reader depends on those two.
        final ProcReader procReader = this.procReaderProvider.get().getProcReader();
        final ProcReaderManager procReaderManager = new StatsByAppSettingListener(module, PreferenceKey.STATS_BY_APP.getKey(), settingsStore, procReader);
        new PreferenceValue(null, PreferenceKey.STATS_BY_APP.getKey(), null);
        // initialize runs before register, so the listener has set itself up before the bus can
        // deliver events to it.
        procReaderManager.initialize();
        eventBus.register(procReaderManager);
        CacheEngineModule.log.debug("provideProcReaderAPI: {}", procReader.toString());
        return Preconditions.checkNotNull(procReader, "Cannot return null from a non-@Nullable @Provides method");
    }
}
