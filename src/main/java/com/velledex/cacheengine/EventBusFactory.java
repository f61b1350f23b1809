/*
 * A Dagger factory that returns CacheEngineModule.provideEventBus() on every get; the stored
 * module is not consulted because that method is called statically.
 */
package com.velledex.cacheengine;

import com.velledex.cache.EventBus;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class EventBusFactory
implements Factory<EventBus>
{
    private final CacheEngineModule module;
    
    private EventBusFactory(final CacheEngineModule module) {
        this.module = module;
    }
    
    public static EventBusFactory create(final CacheEngineModule cacheEngineModule) {
        return new EventBusFactory(cacheEngineModule);
    }
    
    @Override
    public final EventBus get() {
        // Whether repeated calls share one bus depends on provideEventBus, not on this factory.
        return Preconditions.checkNotNull(CacheEngineModule.provideEventBus(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
