/*
 * Builds a new UserSettings from the resolved SettingsStore, PropertyBuilder and EventBus, logs
 * it, and hands MoboConfigInstance.get a ConfigReloadCallback over it before returning it. Each
 * get yields a distinct UserSettings, and the value MoboConfigInstance.get returns is not used.
 */
package com.velledex.cacheengine;

import com.velledex.cache.EventBus;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.UserSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class UserSettingsFactory
implements Factory<UserSettings>
{
    private final CacheEngineModule module;
    /**
     * Supplies the SettingsStore passed as the first UserSettings argument.
     */
    private final Provider<SettingsStore> sharedPrefsApi;
    private final Provider<PropertyBuilder> propertyBuilder;
    private final Provider<EventBus> eventBus;
    
    private UserSettingsFactory(final CacheEngineModule module, final Provider<SettingsStore> sharedPrefsApi, final Provider<PropertyBuilder> propertyBuilder, final Provider<EventBus> eventBus) {
        this.module = module;
        this.sharedPrefsApi = sharedPrefsApi;
        this.propertyBuilder = propertyBuilder;
        this.eventBus = eventBus;
    }
    
    public static UserSettingsFactory create(final CacheEngineModule cacheEngineModule, final Provider<SettingsStore> provider, final Provider<PropertyBuilder> provider2, final Provider<EventBus> provider3) {
        return new UserSettingsFactory(cacheEngineModule, provider, provider2, provider3);
    }
    
    @Override
    public final UserSettings get() {
        final CacheEngineModule module = this.module;
        final SettingsStore sharedPrefsApi = this.sharedPrefsApi.get();
        final PropertyBuilder propertyBuilder = this.propertyBuilder.get();
        final EventBus eventBus = this.eventBus.get();
        final UserSettings userSettings = new UserSettings(sharedPrefsApi, propertyBuilder, eventBus);
        // toString is called on every get, even when debug logging is off, because the string is
        // built before the logger sees it.
        CacheEngineModule.log.debug("provideAcmeUserSettings: {}", userSettings.toString());
        // Each call hands MoboConfigInstance.get a fresh ConfigReloadCallback built over the new
        // userSettings.
        MoboConfigInstance.get(new ConfigReloadCallback(module, userSettings));
        // checkNotNull cannot fail because userSettings comes from new; the callback has already
        // been handed over by this point.
        return Preconditions.checkNotNull(userSettings, "Cannot return null from a non-@Nullable @Provides method");
    }
}
