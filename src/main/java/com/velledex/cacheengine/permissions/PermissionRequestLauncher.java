package com.velledex.cacheengine.permissions;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts a permission request: gives it an id, keeps its callbacks under that id and starts the
 * permission request activity (CacheUtilities.getPermissionRequestActivityClass) to ask the user.
 */
public enum PermissionRequestLauncher {
    INSTANCE;

    public void launch(Context context, Map<String, PermissionCallback> callbacks) {
        int requestId = PermissionRequestIds.INSTANCE.requestIdCounter.getAndIncrement();
        PermissionRequestIds.INSTANCE.register(requestId, new HashMap<>(callbacks));
        Intent intent = new Intent(context, CacheUtilities.getPermissionRequestActivityClass())
                .putExtra("permissions", callbacks.keySet().toArray(new String[0]))
                .putExtra("requestId", requestId)
                // The context may be a service or the application.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
