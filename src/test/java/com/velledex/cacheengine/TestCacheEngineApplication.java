package com.velledex.cacheengine;

import com.velledex.common.config.MoboConfigInstance;

import java.lang.reflect.Field;

/**
 * The Application of every Robolectric test (robolectric.properties). Robolectric gives each test
 * a new Application and a new files directory but keeps the process's statics, so the state that
 * CacheUtilities.initApplication sets up once per process, and what the Play stand-in's account
 * owns, are cleared first, as a new process would have them; then the app starts as it does on a
 * device.
 */
public class TestCacheEngineApplication extends CacheEngineApplication {

  @Override
  public void onCreate() {
    try {
      Field module = CacheUtilities.class.getDeclaredField("module");
      module.setAccessible(true);
      module.set(null, null);
      Field owned = com.android.billingclient.api.b_2.class.getDeclaredField("owned");
      owned.setAccessible(true);
      ((java.util.Map<?, ?>) owned.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    MoboConfigInstance.reset();
    super.onCreate();
  }
}
