package com.velledex.cacheengine.manager;

import com.velledex.settings.ServiceStatus;

/**
 * A package-change listener that can also be handed a status directly, as its factory does once
 * before registering it.
 */
public abstract class ServiceStatusManager extends PackageChangeListener {

    public final void setServiceStatus(ServiceStatus serviceStatus) {
        onPackageChanged(serviceStatus);
    }
}
