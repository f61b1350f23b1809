/*
 * On each package change, tells RestrictNetworkFilter the app's name, enabled flag and code, so
 * the filter can update whether that app is listed. The config comes from the process-wide
 * MoboConfigInstance, because ServiceStatus carries none.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.PackageChangeListener;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.RestrictNetworkFilter;
import com.velledex.settings.ServiceStatus;

final class ServiceStatusRestrictListener extends PackageChangeListener {
  final CacheEngineModule module;
  final RestrictNetworkFilter filter;

  ServiceStatusRestrictListener(CacheEngineModule aThis,
                                        RestrictNetworkFilter filter)
  {
    this.module = aThis;
    this.filter = filter;
  }

  @Override public final void onPackageChanged(
      ServiceStatus status)
  {
    filter.setAppListed(MoboConfigInstance.get(),
        status.getName(),
        status.getEnabled(), status.getCode());
  }

}
