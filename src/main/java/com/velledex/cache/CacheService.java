package com.velledex.cache;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.logging.LoggerProvider;

import java.util.Map;

import org.slf4j.Logger;

/**
 * The cache service: the cache usage operations of CacheUsageTracker, with the service's log and the
 * check for apps that cannot run through it.
 */
public interface CacheService extends CacheUsageTracker {

    Logger log = LoggerProvider.INSTANCE.getLogger(CacheService.class.getSimpleName());

    /** Whether the package is one of the apps the config keeps out of the tunnel. */
    static boolean isExcludedFromVpn(String packageName) {
        Map<String, String> excluded = MoboConfigInstance.get().getGlobal().getExcludedAppsVpn();
        return excluded != null && excluded.containsValue(packageName);
    }
}
