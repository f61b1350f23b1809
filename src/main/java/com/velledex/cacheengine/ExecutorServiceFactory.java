/*
 * A Dagger factory for the SessionTracker binding. Each get resolves the SettingsStore and
 * CaptivePortalState providers and passes both to the static
 * CacheEngineModule.provideSessionTracker. The stored module is kept but not read by get.
 */
package com.velledex.cacheengine;

import com.velledex.cache.CaptivePortalState;
import com.velledex.settings.SettingsStore;
import com.velledex.SessionTracker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ExecutorServiceFactory
implements Factory<SessionTracker>
{
    private final CacheEngineModule module;
    private final Provider<SettingsStore> settingsStore;
    private final Provider<CaptivePortalState> captivePortalState;
    
    private ExecutorServiceFactory(final CacheEngineModule module, final Provider<SettingsStore> settingsStore, final Provider<CaptivePortalState> captivePortalState) {
        this.module = module;
        this.settingsStore = settingsStore;
        this.captivePortalState = captivePortalState;
    }
    
    public static ExecutorServiceFactory create(final CacheEngineModule cacheEngineModule, final Provider<SettingsStore> provider, final Provider<CaptivePortalState> provider2) {
        return new ExecutorServiceFactory(cacheEngineModule, provider, provider2);
    }
    
    @Override
    public final SessionTracker get() {
        // The providers are copied to locals. settingsStore is resolved before captivePortalState
        // because Java evaluates arguments left to right, and a null result from the module method
        // makes checkNotNull throw NullPointerException.
        final Provider<SettingsStore> settingsStore = this.settingsStore;
        final Provider<CaptivePortalState> captivePortalState = this.captivePortalState;
        return Preconditions.checkNotNull(CacheEngineModule.provideSessionTracker(settingsStore.get(), captivePortalState.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
