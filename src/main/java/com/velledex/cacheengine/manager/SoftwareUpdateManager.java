package com.velledex.cacheengine.manager;

/**
 * Keeps track of software updates for the app; the component injects it
 * (CacheEngineComponent.inject). Nothing calls members on it yet.
 */
public class SoftwareUpdateManager {
}
