package com.velledex.cacheengine;

import com.velledex.common.config.MoboConfigInstance;

import java.lang.reflect.Field;

/**
 * The Application of every Robolectric test (robolectric.properties). Robolectric gives each test
 * a new Application and a new files directory but keeps the process's statics, so the state that
 * CacheUtilities.initApplication sets up once per process is cleared first, as a new process
 * would have it; then the app starts as it does on a device.
 */
public class TestCacheEngineApplication extends CacheEngineApplication {

  @Override
  public void onCreate() {
    try {
      Field module = CacheUtilities.class.getDeclaredField("module");
      module.setAccessible(true);
      module.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    MoboConfigInstance.reset();
    super.onCreate();
  }
}
