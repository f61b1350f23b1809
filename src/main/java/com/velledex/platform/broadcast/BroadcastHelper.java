package com.velledex.platform.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the app's own broadcasts. The intent is limited to this package, so it stays inside the
 * app and still reaches the receivers the manifest declares on Android 8.0 and later, which
 * drop implicit broadcasts.
 */
public final class BroadcastHelper {

    private BroadcastHelper() {
    }

    public static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
