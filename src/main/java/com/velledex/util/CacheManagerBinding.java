package com.velledex.util;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.CacheManagerAPI;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Binds CacheManagerAPI to the engine's CacheManager: each call is handed on to it.
 */
@Singleton
public class CacheManagerBinding implements CacheManagerAPI {

    private final CacheManager cacheManager;

    @Inject
    public CacheManagerBinding(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @Override
    public void showNotification(int notificationId, String title, String text) {
        cacheManager.showNotification(notificationId, title, text);
    }

    @Override
    public void cancelNotification(int notificationId) {
        cacheManager.cancelNotification(notificationId);
    }
}
