/*
 * A Dagger factory for MitmBaseAction. Each get resolves a Context and a CaptivePortalState and
 * passes them to the static CacheEngineModule.provideMitmEngine, returning its result unchanged
 * unless that result is null.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache.CaptivePortalState;
import com.velledex.proxy.mitm.MitmBaseAction;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MitmBaseActionFactory
implements Factory<MitmBaseAction>
{
    private final CacheEngineModule module;
    private final Provider<Context> context;
    private final Provider<CaptivePortalState> captivePortalState;
    
    private MitmBaseActionFactory(final CacheEngineModule module, final Provider<Context> context, final Provider<CaptivePortalState> captivePortalState) {
        this.module = module;
        this.context = context;
        this.captivePortalState = captivePortalState;
    }
    
    public static MitmBaseActionFactory create(final CacheEngineModule cacheEngineModule, final Provider<Context> provider, final Provider<CaptivePortalState> provider2) {
        return new MitmBaseActionFactory(cacheEngineModule, provider, provider2);
    }
    
    @Override
    public final MitmBaseAction get() {
        final Provider<Context> context = this.context;
        final Provider<CaptivePortalState> captivePortalState = this.captivePortalState;
        // context is resolved before captivePortalState. A null result from provideMitmEngine
        // makes checkNotNull throw NullPointerException with the message shown, and the stored
        // module is not read.
        return Preconditions.checkNotNull(CacheEngineModule.provideMitmEngine(context.get(), captivePortalState.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
