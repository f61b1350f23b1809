/*
 * Fills the two injected fields of MobolizeFirebaseInstanceIDService from stored providers.
 * injectMembers takes one value from each provider on every call and writes it straight into the
 * service's package-private fields. The static setters instead assign a single field that the
 * caller passes in.
 */
package com.velledex.cacheengine.firebase;

import com.velledex.cache.TelephonyManager2;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FirebaseInstanceIdServiceInjector implements MembersInjector {
    private Provider<TelephonyManager2> telephonyManagerProvider;
    private Provider<SettingsStore> settingsStoreProvider;

    public FirebaseInstanceIdServiceInjector(Provider<TelephonyManager2> telephonyManagerProvider,
            Provider<SettingsStore> settingsStoreProvider) {
        this.telephonyManagerProvider = telephonyManagerProvider;
        this.settingsStoreProvider = settingsStoreProvider;
    }

    @Override
    public final void injectMembers(Object instance) {
        MobolizeFirebaseInstanceIDService moboFirebaseIIDService =
                (MobolizeFirebaseInstanceIDService) instance;
        moboFirebaseIIDService.telephonyManager = this.telephonyManagerProvider.get();
        moboFirebaseIIDService.settingsStore = this.settingsStoreProvider.get();
    }

    public static void setTelephonyManager(MobolizeFirebaseInstanceIDService instance,
                                      TelephonyManager2 telephonyManager) {
        instance.telephonyManager = telephonyManager;
    }

    public static void setSettingsStore(MobolizeFirebaseInstanceIDService instance,
                                        SettingsStore settingsStore) {
        instance.settingsStore = settingsStore;
    }
}
