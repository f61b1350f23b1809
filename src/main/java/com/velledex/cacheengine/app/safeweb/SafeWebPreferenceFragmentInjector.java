/*
 * Fills the two injected fields of a SimpleSafeWebPreferenceFragment. injectMembers casts the
 * target, takes one SettingsStore and one JsonParser from the providers given to the constructor,
 * and passes each to a static setter that writes the field directly. The static setters can also
 * be called on their own with instances that are already built.
 */
package com.velledex.cacheengine.app.safeweb;

import com.velledex.json.JsonParser;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SafeWebPreferenceFragmentInjector implements MembersInjector {

    private Provider<SettingsStore> settingsStoreProvider;
    private Provider<JsonParser> apiAccountProvider;

    public SafeWebPreferenceFragmentInjector(Provider<SettingsStore> settingsStoreProvider, Provider<JsonParser> apiAccountProvider) {
        this.settingsStoreProvider = settingsStoreProvider;
        this.apiAccountProvider = apiAccountProvider;
    }

    @Override
    public final void injectMembers(Object obj) {
        // A target of any other type fails here with a ClassCastException.
        SimpleSafeWebPreferenceFragment injectTarget = (SimpleSafeWebPreferenceFragment) obj;
        injectSettingsStore(injectTarget, settingsStoreProvider.get());
        injectApiAccount(injectTarget, apiAccountProvider.get());
    }

    public static void injectSettingsStore(SimpleSafeWebPreferenceFragment fragment, SettingsStore settingsStore) {
        fragment.settingsStore = settingsStore;
    }

    public static void injectApiAccount(SimpleSafeWebPreferenceFragment fragment, JsonParser apiAccount) {
        fragment.apiAccount = apiAccount;
    }
}
