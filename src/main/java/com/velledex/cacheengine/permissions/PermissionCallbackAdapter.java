package com.velledex.cacheengine.permissions;

/**
 * Hands both answers of a permission request to one listener.
 */
public class PermissionCallbackAdapter implements PermissionCallback {

    public interface PermissionListener {
        void onPermissionResult(String permission, boolean granted);
    }

    private final PermissionListener listener;

    public PermissionCallbackAdapter(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPermissionGranted(String permission) {
        listener.onPermissionResult(permission, true);
    }

    @Override
    public void onPermissionDenied(String permission) {
        listener.onPermissionResult(permission, false);
    }
}
