package com.velledex.cacheengine.manager;

/**
 * Hands out the event notifications' manager; the component injects it
 * (CacheEngineComponent.inject). Nothing calls members on it yet.
 */
public class EventNotificationManagerProvider {
}
