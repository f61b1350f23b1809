package com.velledex.util;

import android.content.Context;

/**
 * Polls connectivity where Android 7 and later no longer deliver CONNECTIVITY_ACTION to receivers
 * declared in the manifest. This build schedules no polling (CacheUtilities keeps the connectivity
 * job off), so the poller is neither enabled nor running, and the registered receiver alone
 * reports connectivity changes.
 */
public class ConnectivityPoller {

    public static boolean isEnabled(Context context) {
        return false;
    }

    public static boolean isActive() {
        return false;
    }
}
