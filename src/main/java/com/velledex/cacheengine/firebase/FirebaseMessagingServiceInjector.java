package com.velledex.cacheengine.firebase;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.cache.PrHelper;
import com.velledex.json.JsonParser;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FirebaseMessagingServiceInjector implements MembersInjector {
    private Provider<SettingsStore> sinkProvider;
    private Provider<PrHelper> notifierProvider;
    private Provider<ObjectStoreManager> analyticsProvider;
    private Provider<JsonParser> trackerProvider;
    private Provider<CacheManager> channelManagerProvider;

    @Override
    public final void injectMembers(Object instance) {
        // Any other instance type fails here with a ClassCastException.
        MobolizeFirebaseMessagingService moboFirebaseMessagingService =
                (MobolizeFirebaseMessagingService) instance;
        // Each field is set on its own, so the order of these assignments does not matter.
        moboFirebaseMessagingService.sink = this.sinkProvider.get();
        moboFirebaseMessagingService.notifier = this.notifierProvider.get();
        moboFirebaseMessagingService.analytics = this.analyticsProvider.get();
        moboFirebaseMessagingService.tracker = this.trackerProvider.get();
        moboFirebaseMessagingService.channelManager = this.channelManagerProvider.get();
    }

    /**
     * This setter and the ones below assign a single field directly and bypass the providers.
     */
    public static void setSink(MobolizeFirebaseMessagingService instance, SettingsStore sink) {
        instance.sink = sink;
    }

    public static void setNotifier(MobolizeFirebaseMessagingService instance, PrHelper notifier) {
        instance.notifier = notifier;
    }

    public static void setAnalytics(MobolizeFirebaseMessagingService instance,
                                    ObjectStoreManager analytics) {
        instance.analytics = analytics;
    }

    public static void setTracker(MobolizeFirebaseMessagingService instance, JsonParser tracker) {
        instance.tracker = tracker;
    }

    public static void setChannelManager(MobolizeFirebaseMessagingService instance,
                                         CacheManager channelManager) {
        instance.channelManager = channelManager;
    }
}
