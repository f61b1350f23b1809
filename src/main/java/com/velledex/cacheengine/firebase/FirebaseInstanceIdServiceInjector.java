package com.velledex.cacheengine.firebase;

import com.velledex.cache.TelephonyManager2;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FirebaseInstanceIdServiceInjector implements MembersInjector {
    private Provider<TelephonyManager2> configStoreProvider;
    private Provider<SettingsStore> tokenReporterProvider;

    @Override
    public final void injectMembers(Object instance) {
        // Any other instance type fails here with a ClassCastException.
        MobolizeFirebaseInstanceIDService moboFirebaseIIDService =
                (MobolizeFirebaseInstanceIDService) instance;
        // get() is called on every injection, so each service instance receives whatever its
        // provider returns at that moment.
        moboFirebaseIIDService.configStore = this.configStoreProvider.get();
        moboFirebaseIIDService.tokenReporter = this.tokenReporterProvider.get();
    }

    /**
     * Sets one field directly and bypasses the providers.
     */
    public static void setConfigStore(MobolizeFirebaseInstanceIDService instance,
                                      TelephonyManager2 configStore) {
        instance.configStore = configStore;
    }

    public static void setTokenReporter(MobolizeFirebaseInstanceIDService instance,
                                        SettingsStore tokenReporter) {
        instance.tokenReporter = tokenReporter;
    }
}
