package com.velledex.cacheengine.manager;

/** Service state the service manager receiver is handed; it reads none of it yet. */
public interface StateHolder {
}
