/*
 * A Dagger factory for the SharedPreferences change listener. Each get resolves four dependencies
 * and returns whatever the static CacheEngineModule.provideOnSharedPreferenceChangeListener builds
 * from them. get itself registers nothing with the SharedPreferences or the EventBus, and the
 * stored module is not read.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.cache.EventBus;
import com.velledex.settings.PropertyBuilder;
import com.velledex.support.APISharedPreferencesStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferenceChangeListenerFactory
implements Factory<SharedPreferences.OnSharedPreferenceChangeListener>
{
    private final CacheEngineModule module;
    private final Provider<SharedPreferences> sharedPreferences;
    private final Provider<APISharedPreferencesStore> sharedPrefsApi;
    private final Provider<PropertyBuilder> propertyBuilder;
    private final Provider<EventBus> eventBus;
    
    private PreferenceChangeListenerFactory(final CacheEngineModule module, final Provider<SharedPreferences> sharedPreferences, final Provider<APISharedPreferencesStore> sharedPrefsApi, final Provider<PropertyBuilder> propertyBuilder, final Provider<EventBus> eventBus) {
        this.module = module;
        this.sharedPreferences = sharedPreferences;
        this.sharedPrefsApi = sharedPrefsApi;
        this.propertyBuilder = propertyBuilder;
        this.eventBus = eventBus;
    }
    
    public static PreferenceChangeListenerFactory create(final CacheEngineModule cacheEngineModule, final Provider<SharedPreferences> provider, final Provider<APISharedPreferencesStore> provider2, final Provider<PropertyBuilder> provider3, final Provider<EventBus> provider4) {
        return new PreferenceChangeListenerFactory(cacheEngineModule, provider, provider2, provider3, provider4);
    }
    
    @Override
    public final SharedPreferences.OnSharedPreferenceChangeListener get() {
        // The providers are copied to locals, and their get calls run left to right in argument
        // order, sharedPreferences first and eventBus last. An exception from an earlier provider
        // stops the later ones from being resolved.
        final Provider<SharedPreferences> sharedPreferences = this.sharedPreferences;
        final Provider<APISharedPreferencesStore> sharedPrefsApi = this.sharedPrefsApi;
        final Provider<PropertyBuilder> propertyBuilder = this.propertyBuilder;
        final Provider<EventBus> eventBus = this.eventBus;
        // A null from the module method makes checkNotNull throw NullPointerException, so callers
        // receive either a listener or an exception.
        return Preconditions.checkNotNull(CacheEngineModule.provideOnSharedPreferenceChangeListener(sharedPreferences.get(), sharedPrefsApi.get(), propertyBuilder.get(), eventBus.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
