package com.velledex.cacheengine;

/**
 * Supplies the engine's statistics; the component injects it (CacheEngineComponent.inject).
 * Nothing calls members on it yet.
 */
public class StatisticsProvider {
}
