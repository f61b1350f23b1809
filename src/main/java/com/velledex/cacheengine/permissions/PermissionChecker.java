package com.velledex.cacheengine.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.Map;

/**
 * Checks and requests the app's runtime permissions for one context.
 */
public class PermissionChecker {

    private final Context context;

    PermissionChecker(Context context) {
        this.context = context;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the user for the map's permissions; each answer reaches the permission's callback. */
    public void requestPermissions(PermissionRequestLauncher launcher, Map<String, PermissionCallback> callbacks) {
        launcher.launch(context, callbacks);
    }
}
