package com.velledex.cacheengine;

import android.content.pm.PackageManager;

import com.velledex.proxy.UidResolver;
import com.velledex.settings.exceptions.AgentNotFoundException;

/**
 * Finds an installed app's uid by its package name through the PackageManager.
 */
public class ApplicationNameToUidResolver implements UidResolver {

    private final PackageManager packageManager;

    public ApplicationNameToUidResolver(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public int resolve(String appName) throws AgentNotFoundException {
        try {
            return packageManager.getApplicationInfo(appName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AgentNotFoundException(e);
        }
    }
}
