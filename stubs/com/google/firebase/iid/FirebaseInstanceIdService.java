package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseInstanceIdService: a plain service whose subclass is told of a
 * token refresh through onTokenRefresh(). There is no token service here, so a(id), which asks
 * for a token for this installation, requests nothing and no token ever arrives.
 */
public class FirebaseInstanceIdService extends Service {

    public static void a(String installationId) {
    }

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
