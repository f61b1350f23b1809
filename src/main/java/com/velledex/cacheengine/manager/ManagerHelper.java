package com.velledex.cacheengine.manager;

/**
 * Helper of the service manager that the component injects (CacheEngineComponent.inject).
 * Nothing calls members on it yet.
 */
public class ManagerHelper {
}
