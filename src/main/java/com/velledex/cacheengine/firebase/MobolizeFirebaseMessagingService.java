/*
 * Receives Firebase Cloud Messaging messages and hands their data payload to FcmMessageHandler.
 * onCreate injects the settings store, PrHelper, object store manager, JSON parser and cache
 * manager through the cache engine component. These fields must be set before onMessageReceived
 * runs, because each call builds a handler from them. The filtered data map is built lazily from
 * the message's raw entries and kept on the message, so later reads reuse it.
 */
package com.velledex.cacheengine.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cache.PrHelper;
import com.velledex.common.data.store.ObjectStoreManager;
import com.velledex.fcm.FcmMessageHandler;
import com.velledex.json.JsonParser;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

public class MobolizeFirebaseMessagingService extends FirebaseMessagingService {
    private static final Logger logger = LoggerProvider.INSTANCE
            .getLogger(MobolizeFirebaseMessagingService.class.getName());

    @Inject
    SettingsStore settingsStore;
    @Inject
    PrHelper prHelper;
    @Inject
    ObjectStoreManager objectStoreManager;
    @Inject
    JsonParser jsonParser;
    @Inject
    CacheManager cacheManager;

    @Override
    public void onCreate() {
        super.onCreate();
        logger.warn("FCMService MobolizeFirebaseMessagingService onCreate");
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(
                getApplicationContext()).getComponent()).inject(this);
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // Build the data map once, leaving out reserved keys
        if (remoteMessage.b == null) {
            remoteMessage.b = new androidx.collection.ArrayMap<>();
            for (String key : remoteMessage.a.keySet()) {
                Object obj = remoteMessage.a.get(key);
                // Entries whose value is not a String are dropped, so only string pairs reach the
                // handler.
                if (obj instanceof String) {
                    String value = (String) obj;
                    // For example, "google.ttl" and "gcm.notification" are skipped by prefix and
                    // "from" by exact match, while "fromUser" is kept because that key is only
                    // compared for equality.
                    if (!key.startsWith("google.") &&
                       !key.startsWith("gcm.") &&
                       !key.equals("from") &&
                       !key.equals("message_type") &&
                       !key.equals("collapse_key")) {
                        remoteMessage.b.put(key, value);
                    }
                }
            }
        }

        Map<String, String> map = remoteMessage.b;
        // A new handler is created for every message, so no handler state carries over from one
        // message to the next.
        new FcmMessageHandler(this.jsonParser, this.settingsStore, this.objectStoreManager, prHelper, cacheManager)
                .handleFcmMessage(map);
    }
}
