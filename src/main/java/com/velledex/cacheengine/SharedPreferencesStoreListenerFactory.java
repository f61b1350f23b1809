/*
 * A Dagger factory for SharedPreferencesStoreListener. Each get resolves the EventBus and
 * CacheSettingsService and returns what the static
 * CacheEngineModule.provideSharedPreferencesStoreListener builds from them. Nothing is registered
 * on the bus here, and the stored module is not read.
 */
package com.velledex.cacheengine;

import com.velledex.cache.EventBus;
import com.velledex.cacheengine.manager.SharedPreferencesStoreListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferencesStoreListenerFactory
implements Factory<SharedPreferencesStoreListener>
{
    private final CacheEngineModule module;
    private final Provider<EventBus> eventBus;
    private final Provider<CacheSettingsService> cacheSettingsService;
    
    private SharedPreferencesStoreListenerFactory(final CacheEngineModule module, final Provider<EventBus> eventBus, final Provider<CacheSettingsService> cacheSettingsService) {
        this.module = module;
        this.eventBus = eventBus;
        this.cacheSettingsService = cacheSettingsService;
    }
    
    public static SharedPreferencesStoreListenerFactory create(final CacheEngineModule cacheEngineModule, final Provider<EventBus> provider, final Provider<CacheSettingsService> provider2) {
        return new SharedPreferencesStoreListenerFactory(cacheEngineModule, provider, provider2);
    }
    
    @Override
    public final SharedPreferencesStoreListener get() {
        // eventBus is resolved before cacheSettingsService, following argument order. A null
        // result from the module method makes checkNotNull throw NullPointerException.
        final Provider<EventBus> eventBus = this.eventBus;
        final Provider<CacheSettingsService> cacheSettingsService = this.cacheSettingsService;
        return Preconditions.checkNotNull(CacheEngineModule.provideSharedPreferencesStoreListener(eventBus.get(), cacheSettingsService.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
