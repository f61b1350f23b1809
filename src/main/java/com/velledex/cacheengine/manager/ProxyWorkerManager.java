package com.velledex.cacheengine.manager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The manager of the proxy's workers that the proxy platform is given.
 */
@Singleton
public class ProxyWorkerManager {

    @Inject
    public ProxyWorkerManager() {
    }
}
