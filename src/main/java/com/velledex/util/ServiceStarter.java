package com.velledex.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.cacheengine.manager.PlatformRestrictions;

/**
 * Starts a service of the app. Where the platform limits background execution (Android 8.0 and
 * later, once the limits are applied or a plain start is refused), the service is started in the
 * foreground and told so by IntentParser's extra.
 */
public final class ServiceStarter {

    private ServiceStarter() {
    }

    public static ComponentName start(Context context, Intent intent, PlatformRestrictions restrictions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!restrictions.areLimitsApplied()) {
                try {
                    return context.startService(intent);
                } catch (IllegalStateException backgroundStartRefused) {
                    restrictions.applyLimits();
                }
            }
            intent.putExtra(IntentParser.EXTRA_FOREGROUND, true);
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }
}
