package com.velledex.cacheengine.permissions;

/**
 * Told how the user answered the request for one permission.
 */
public interface PermissionCallback {

    void onPermissionGranted(String permission);

    void onPermissionDenied(String permission);
}
