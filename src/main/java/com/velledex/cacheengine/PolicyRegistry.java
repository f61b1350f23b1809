package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.PlatformRestrictions;

/** The platform policy in force when the component was initialized (CacheUtilities.initializeComponent). */
public class PolicyRegistry
{
  public volatile PlatformRestrictions value;
}
