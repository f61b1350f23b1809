/*
 * Receives instance-ID token refreshes from Firebase and forwards the current token to the service
 * manager. onCreate runs the superclass setup first, then has the cache engine component inject
 * the telephony manager and settings store. onTokenRefresh reads the current token and may start a
 * sync. It then sends command 505, with the token stored under the FCM_TOKEN preference key.
 */
package com.velledex.cacheengine.firebase;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.d;
import com.google.firebase.iid.h;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cache.TelephonyManager2;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;

import org.slf4j.Logger;

public class MobolizeFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final Logger logger = LoggerProvider.INSTANCE
            .getLogger(MobolizeFirebaseInstanceIDService.class.getName());
    @Inject
    TelephonyManager2 telephonyManager;
    @Inject
    SettingsStore settingsStore;

    @Override
    public void onCreate() {
        super.onCreate();
        logger.warn("MoboFirebaseIIDService MobolizeFirebaseInstanceIDService onCreate");
        ((CacheEngineComponent) CacheEngineHolder.INSTANCE.get(
                getApplicationContext()).getComponent()).inject(this);
    }

    @Override
    public final void onTokenRefresh() {
        com.google.firebase.iid.a_2 instanceId = com.google.firebase.iid.a_2.a();
        h.a_2 token = instanceId.b();
        // Start a sync when there is no token yet or it is due for refresh
        if (token == null || token.b(d.f_3)) {
            FirebaseInstanceIdService.a(instanceId.a.a());
        }
        // When there is no token yet, the command is still sent, with a null value under the
        // FCM_TOKEN key.
        String str = token != null ? token.a : null;
        logger.warn("MoboFirebaseIIDService Received new FCM token=" + str);
        ServiceManager.sendCommandWithExtra(
                getApplicationContext(), 505,
                PreferenceKey.FCM_TOKEN.getKey(), str);
    }
}
