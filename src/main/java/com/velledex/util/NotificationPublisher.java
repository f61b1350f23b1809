package com.velledex.util;

/**
 * Publishes the app's notifications; the component injects it (CacheEngineComponent.inject).
 * Nothing calls members on it yet.
 */
public class NotificationPublisher {
}
