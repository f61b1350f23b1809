/*
 * A Dagger factory for PrHelper. Each get resolves the Context and returns the result of the
 * static CacheEngineModule.provideNetworkUtils for it, throwing NullPointerException if that
 * result is null.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache.PrHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PrHelperFactory
implements Factory<PrHelper>
{
    /**
     * Kept but not read by get.
     */
    private final CacheEngineModule module;
    private final Provider<Context> context;
    
    private PrHelperFactory(final CacheEngineModule module, final Provider<Context> context) {
        this.module = module;
        this.context = context;
    }
    
    public static PrHelperFactory create(final CacheEngineModule cacheEngineModule, final Provider<Context> provider) {
        return new PrHelperFactory(cacheEngineModule, provider);
    }
    
    @Override
    public final PrHelper get() {
        return Preconditions.checkNotNull(CacheEngineModule.provideNetworkUtils(context.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
