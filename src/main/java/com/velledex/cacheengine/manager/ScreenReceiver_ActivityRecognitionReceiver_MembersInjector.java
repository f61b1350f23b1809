package com.velledex.cacheengine.manager;

import com.velledex.settings.SettingsStore;
import dagger.MembersInjector;
import javax.inject.Provider;

/** Fills the fields ScreenReceiver.ActivityRecognitionReceiver declares @Inject, each from its provider. */
public final class ScreenReceiver_ActivityRecognitionReceiver_MembersInjector implements MembersInjector<ScreenReceiver.ActivityRecognitionReceiver> {
    private final Provider<SettingsStore> flagsProvider;
    private final Provider<CacheManager> cacheManagerProvider;

    public ScreenReceiver_ActivityRecognitionReceiver_MembersInjector(Provider<SettingsStore> flagsProvider, Provider<CacheManager> cacheManagerProvider) {
        this.flagsProvider = flagsProvider;
        this.cacheManagerProvider = cacheManagerProvider;
    }

    @Override
    public void injectMembers(ScreenReceiver.ActivityRecognitionReceiver instance) {
        instance.flags = flagsProvider.get();
        instance.cacheManager = cacheManagerProvider.get();
    }
}
