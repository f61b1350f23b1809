/*
 * Builds a FeatureManagerImpl from five resolved dependencies and returns it as the FeatureManager
 * binding, after registering a FeatureConfigListener for it on the same EventBus the manager
 * received. Every get makes a new manager and registers one more listener. Calling it twice
 * therefore leaves two listeners on the bus, each holding its own manager.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache.EventBus;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.support.APISharedPreferencesStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FeatureManagerFactory
implements Factory<FeatureManager>
{
    /**
     * Handed to each FeatureConfigListener, not to the manager.
     */
    private final CacheEngineModule module;
    private final Provider<Context> context;
    private final Provider<SettingsStore> settingsStore;
    private final Provider<EventBus> eventBus;
    private final Provider<APISharedPreferencesStore> sharedPrefsApi;
    private final Provider<PropertyBuilder> propertyBuilder;
    
    private FeatureManagerFactory(final CacheEngineModule module, final Provider<Context> context, final Provider<SettingsStore> settingsStore, final Provider<EventBus> eventBus, final Provider<APISharedPreferencesStore> sharedPrefsApi, final Provider<PropertyBuilder> propertyBuilder) {
        this.module = module;
        this.context = context;
        this.settingsStore = settingsStore;
        this.eventBus = eventBus;
        this.sharedPrefsApi = sharedPrefsApi;
        this.propertyBuilder = propertyBuilder;
    }
    
    public static FeatureManagerFactory create(final CacheEngineModule cacheEngineModule, final Provider<Context> provider, final Provider<SettingsStore> provider2, final Provider<EventBus> provider3, final Provider<APISharedPreferencesStore> provider4, final Provider<PropertyBuilder> provider5) {
        return new FeatureManagerFactory(cacheEngineModule, provider, provider2, provider3, provider4, provider5);
    }
    
    @Override
    public final FeatureManager get() {
        final CacheEngineModule module = this.module;
        // Each dependency is resolved once per call; the same eventBus instance goes both to the
        // manager and to register.
        final Context context = this.context.get();
        final SettingsStore settingsStore = this.settingsStore.get();
        final EventBus eventBus = this.eventBus.get();
        final APISharedPreferencesStore sharedPrefsApi = this.sharedPrefsApi.get();
        final PropertyBuilder propertyBuilder = this.propertyBuilder.get();
        final FeatureManagerImpl featureManagerImpl = new FeatureManagerImpl(context, settingsStore, eventBus, sharedPrefsApi, propertyBuilder);
        // The object registered on the bus is a FeatureConfigListener built from the module and
        // featureManagerImpl. featureManagerImpl itself is not registered.
        eventBus.register(new FeatureConfigListener(module, featureManagerImpl));
        // checkNotNull cannot fail because featureManagerImpl comes from new; an exception from
        // register would propagate before this line.
        return Preconditions.checkNotNull(featureManagerImpl, "Cannot return null from a non-@Nullable @Provides method");
    }
}
