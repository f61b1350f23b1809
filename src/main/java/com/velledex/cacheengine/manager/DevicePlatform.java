package com.velledex.cacheengine.manager;

/**
 * The device the engine runs on.
 */
public interface DevicePlatform {
}
