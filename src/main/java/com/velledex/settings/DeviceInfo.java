package com.velledex.settings;

/** What the code runs on. This build runs on Android only, never on iOS or through j2objc. */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isIos() {
        return false;
    }

    public static boolean isJ2objc() {
        return false;
    }

    /** Android's own HttpURLConnection serves the HTTP transport. */
    public static boolean usePlatformConnection() {
        return true;
    }

    public static boolean useSingleThreadExecutor() {
        return true;
    }
}
