package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InjectionTest {

  @Test
  public void classesAndroidCreatesGetTheComponentsSharedSingletons() {
    CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();
    CacheEngineComponent component = app.getComponent();

    ScreenReceiver receiver = new ScreenReceiver(app, true);
    CaptivePortalCheckTaskService service =
        Robolectric.buildService(CaptivePortalCheckTaskService.class, new Intent()).create().get();

    assertSame(component.getServiceDispatcher(), receiver.eventBus);
    assertSame(component.getSettingsStore(), service.featureFlags);
    assertSame(component.getServiceManagerState(), service.portalState);
  }
}
