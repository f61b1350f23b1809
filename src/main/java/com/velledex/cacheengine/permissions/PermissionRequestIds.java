package com.velledex.cacheengine.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ids of permission requests, distinct within the process, and the callbacks of the requests
 * that wait for the user's answer.
 */
public enum PermissionRequestIds {
    INSTANCE;

    public final AtomicInteger requestIdCounter = new AtomicInteger();

    private final Map<Integer, Map<String, PermissionCallback>> waiting = new ConcurrentHashMap<>();

    void register(int requestId, Map<String, PermissionCallback> callbacks) {
        waiting.put(requestId, callbacks);
    }

    /** The callbacks of the request, or null when none wait under this id. */
    Map<String, PermissionCallback> remove(int requestId) {
        return waiting.remove(requestId);
    }
}
