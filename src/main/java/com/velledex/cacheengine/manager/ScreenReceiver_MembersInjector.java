package com.velledex.cacheengine.manager;

import com.velledex.cache.EventBus;
import com.velledex.user.activity.UserActivityDetector;
import dagger.MembersInjector;
import javax.inject.Provider;

/** Fills the fields ScreenReceiver declares @Inject, each from its provider. */
public final class ScreenReceiver_MembersInjector implements MembersInjector<ScreenReceiver> {
    private final Provider<EventBus> eventBusProvider;
    private final Provider<UserActivityDetector> activityRecognitionProvider;

    public ScreenReceiver_MembersInjector(Provider<EventBus> eventBusProvider, Provider<UserActivityDetector> activityRecognitionProvider) {
        this.eventBusProvider = eventBusProvider;
        this.activityRecognitionProvider = activityRecognitionProvider;
    }

    @Override
    public void injectMembers(ScreenReceiver instance) {
        instance.eventBus = eventBusProvider.get();
        instance.activityRecognition = activityRecognitionProvider.get();
    }
}
