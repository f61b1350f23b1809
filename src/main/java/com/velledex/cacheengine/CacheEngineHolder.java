package com.velledex.cacheengine;

import android.content.Context;

/**
 * Process-wide access to the running {@link CacheEngineApplication}, for the classes that Android
 * creates (activities, services, receivers) and so cannot have their dependencies handed in.
 * Their injection reads {@code CacheEngineHolder.INSTANCE.get(context).getComponent()}.
 */
public enum CacheEngineHolder
{
  INSTANCE;

  private volatile CacheEngineApplication application;

  /**
   * Returns true when the application is now the registered one.
   */
  public boolean registerApplication(CacheEngineApplication application)
  {
    this.application = application;
    return this.application == application;
  }

  /**
   * The registered application; before registration, the context's application when it is one.
   */
  public CacheEngineApplication get(Context context)
  {
    CacheEngineApplication registered = application;
    if (registered == null && context.getApplicationContext() instanceof CacheEngineApplication)
    {
      registered = (CacheEngineApplication) context.getApplicationContext();
    }
    if (registered == null)
    {
      throw new IllegalStateException("No CacheEngineApplication registered");
    }
    return registered;
  }
}
