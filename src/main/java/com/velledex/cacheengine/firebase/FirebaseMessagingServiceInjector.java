/*
 * Supplies the five dependencies of MobolizeFirebaseMessagingService: settings store, PrHelper,
 * object store manager, JSON parser and cache manager. Each provider is captured once in the
 * constructor. injectMembers then calls get on every provider and writes the results directly into
 * the service's package-private fields, which the shared package makes reachable. The static
 * setters let a caller replace one field at a time without touching the others.
 */
package com.velledex.cacheengine.firebase;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.cache.PrHelper;
import com.velledex.json.JsonParser;
import com.velledex.settings.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FirebaseMessagingServiceInjector implements MembersInjector {
    private Provider<SettingsStore> settingsStoreProvider;
    private Provider<PrHelper> prHelperProvider;
    private Provider<ObjectStoreManager> objectStoreManagerProvider;
    private Provider<JsonParser> jsonParserProvider;
    private Provider<CacheManager> cacheManagerProvider;

    public FirebaseMessagingServiceInjector(Provider<SettingsStore> settingsStoreProvider,
            Provider<PrHelper> prHelperProvider,
            Provider<ObjectStoreManager> objectStoreManagerProvider,
            Provider<JsonParser> jsonParserProvider,
            Provider<CacheManager> cacheManagerProvider) {
        this.settingsStoreProvider = settingsStoreProvider;
        this.prHelperProvider = prHelperProvider;
        this.objectStoreManagerProvider = objectStoreManagerProvider;
        this.jsonParserProvider = jsonParserProvider;
        this.cacheManagerProvider = cacheManagerProvider;
    }

    @Override
    public final void injectMembers(Object instance) {
        MobolizeFirebaseMessagingService moboFirebaseMessagingService =
                (MobolizeFirebaseMessagingService) instance;
        moboFirebaseMessagingService.settingsStore = this.settingsStoreProvider.get();
        moboFirebaseMessagingService.prHelper = this.prHelperProvider.get();
        moboFirebaseMessagingService.objectStoreManager = this.objectStoreManagerProvider.get();
        moboFirebaseMessagingService.jsonParser = this.jsonParserProvider.get();
        moboFirebaseMessagingService.cacheManager = this.cacheManagerProvider.get();
    }

    /**
     * Each static setter assigns only its own field and does no null check, so passing null clears
     * that dependency.
     */
    public static void setSettingsStore(MobolizeFirebaseMessagingService instance, SettingsStore settingsStore) {
        instance.settingsStore = settingsStore;
    }

    public static void setPrHelper(MobolizeFirebaseMessagingService instance, PrHelper prHelper) {
        instance.prHelper = prHelper;
    }

    public static void setObjectStoreManager(MobolizeFirebaseMessagingService instance,
                                    ObjectStoreManager objectStoreManager) {
        instance.objectStoreManager = objectStoreManager;
    }

    public static void setJsonParser(MobolizeFirebaseMessagingService instance, JsonParser jsonParser) {
        instance.jsonParser = jsonParser;
    }

    public static void setCacheManager(MobolizeFirebaseMessagingService instance,
                                         CacheManager cacheManager) {
        instance.cacheManager = cacheManager;
    }
}
