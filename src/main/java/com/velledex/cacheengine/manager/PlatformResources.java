package com.velledex.cacheengine.manager;

import android.content.Context;

/**
 * The app's resources as the module hands them to the proxy platform.
 */
public class PlatformResources {

    public PlatformResources(Context context) {
    }
}
