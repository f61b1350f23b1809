package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.PackageChangeListener;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.GlobalOptionsChecker;
import com.velledex.support.PackageChangeEvent;

/**
 * On every package install or removal, re-applies option filtering to the current global config
 * using the package name, install state and details.
 */
final class ServiceStatusRestrictListener extends PackageChangeListener {
  final CacheEngineModule module;
  final GlobalOptionsChecker filter;

  ServiceStatusRestrictListener(CacheEngineModule aThis,
                                        GlobalOptionsChecker filter)
  {
    this.module = aThis;
    this.filter = filter;
  }

  @Override public final void onPackageChanged(
      PackageChangeEvent status)
  {
    filter.applyPackageChange(MoboConfigInstance.get(),
        status.getPackageName(),
        status.isInstalled(), status.getDetails());
  }

}
