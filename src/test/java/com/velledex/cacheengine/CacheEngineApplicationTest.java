package com.velledex.cacheengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheEngineApplicationTest {

  @Test
  public void startingTheAppPreparesTheProcessAndRegistersTheComponent() {
    CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();

    assertSame(app, CacheEngineHolder.INSTANCE.get(app));
    assertNotNull(app.getComponent());
    assertTrue(new File(AppDirectories.BIN_DIR + "mobo_config.yml").exists());
    assertNotNull(MoboConfigInstance.get().getGlobal());
    assertTrue(new File(CacheUtilities.getLogFileName(app, "mobo.log")).exists());
    assertTrue(app.getSharedPreferences(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME,
        Context.MODE_PRIVATE).contains("eula_navigated"));
    // A second start in the same process keeps the module.
    assertSame(app.getModule(), CacheUtilities.initApplication(app, true, null));
  }
}
