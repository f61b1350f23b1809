package com.velledex.cacheengine.manager;

import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The Android device the engine runs on; its string form names the maker, model and SDK level.
 */
@Singleton
public class DevicePlatformImpl implements DevicePlatform {

    @Inject
    public DevicePlatformImpl() {
    }

    @Override
    public String toString() {
        return "Android " + Build.MANUFACTURER + " " + Build.MODEL + " SDK " + Build.VERSION.SDK_INT;
    }
}
