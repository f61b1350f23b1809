package com.velledex.user.activity;

/**
 * Handles the user's activity as activity recognition reports it; the component injects it
 * (CacheEngineComponent.inject). This build has no Google activity recognition (see
 * UserActivityDetector), and nothing calls members on it yet.
 */
public class UserActivityHandler {
}
