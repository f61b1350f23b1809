package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.settings.ServiceStatus;

/**
 * Registered on the EventBus; hears each app installed or removed, posted as a ServiceStatus
 * (the package name, whether it is now installed, and its uid).
 */
public abstract class PackageChangeListener {

    @Subscribe
    public abstract void onPackageChanged(ServiceStatus status);
}
