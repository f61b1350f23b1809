package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Intent;

/**
 * Handles the Wi-Fi session events it is started with. Nothing in the app starts it yet.
 */
public class WifiSessionListenerIntentService extends IntentService {

    public WifiSessionListenerIntentService() {
        super("WifiSessionListenerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
