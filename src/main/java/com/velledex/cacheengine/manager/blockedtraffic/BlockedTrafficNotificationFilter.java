package com.velledex.cacheengine.manager.blockedtraffic;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets one notification through per blocked host.
 */
public class BlockedTrafficNotificationFilter implements BlockedTrafficNotificationFilterAPI {

    private final Set<String> notifiedHosts = new HashSet<>();

    @Override
    public synchronized boolean shouldNotify(String host) {
        return host != null && notifiedHosts.add(host);
    }

    @Override
    public synchronized void reset() {
        notifiedHosts.clear();
    }
}
