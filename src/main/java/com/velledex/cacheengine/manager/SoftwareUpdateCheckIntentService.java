package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Intent;

/**
 * Checks for a software update of the app when started. This build has no update source, and nothing in the app starts it yet.
 */
public class SoftwareUpdateCheckIntentService extends IntentService {

    public SoftwareUpdateCheckIntentService() {
        super("SoftwareUpdateCheckIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
