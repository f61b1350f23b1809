package com.velledex.cacheengine.manager.blockedtraffic;

/**
 * Tells the user that the network blocked traffic to a host.
 */
public interface BlockedTrafficNotifier {

    void notifyBlocked(String host);
}
