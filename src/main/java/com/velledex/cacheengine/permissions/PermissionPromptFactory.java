package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.content.Context;

import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

/**
 * Makes the callback of a permission prompt: once the user has answered, granted or denied, the
 * prompt's PROMPTED setting is stored, so that it is not shown again unless forced
 * (CacheUtilities.hasNeverPromptedPermission reads it).
 */
public final class PermissionPromptFactory {

    private PermissionPromptFactory() {
    }

    /**
     * @param promptName the permission, or for the phone-number prompt the
     *                   "android.telephony.TelephonyManager.getLine1Number" method it serves
     */
    public static PermissionCallback createPrompt(Context context, final SettingsStore settingsStore, String promptName) {
        final PreferenceKey promptedKey;
        if ("android.telephony.TelephonyManager.getLine1Number".equals(promptName)) {
            promptedKey = PreferenceKey.READ_PHONE_STATE_PROMPTED;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(promptName)) {
            promptedKey = PreferenceKey.ACCESS_FINE_LOCATION_PROMPTED;
        } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(promptName)) {
            promptedKey = PreferenceKey.ACCESS_COARSE_LOCATION_PROMPTED;
        } else {
            promptedKey = null;
        }
        return new PermissionCallback() {
            @Override
            public void onPermissionGranted(String permission) {
                markPrompted();
            }

            @Override
            public void onPermissionDenied(String permission) {
                markPrompted();
            }

            private void markPrompted() {
                if (promptedKey != null) {
                    settingsStore.setBoolean(promptedKey, true);
                }
            }
        };
    }
}
