package com.velledex.cacheengine.manager;

/** Routes the device's traffic through the engine while it runs. */
public interface TrafficRedirector {
}
