package com.velledex.cacheengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.velledex.account.AccountDataSource;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.EventBus;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.network.UdpReaderTest;
import com.velledex.proxyserver.ProcReader;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleListenersTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SharedPreferences raw;
  private SharedPreferencesStore rawStore;
  private PropertyBuilder defaults;
  private SettingsStore settings;
  private CacheEngineModule module;
  private EventBus eventBus;

  @Before
  public void setUp() {
    Context app = RuntimeEnvironment.getApplication();
    raw = app.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE);
    rawStore = new SharedPreferencesStore(raw);
    defaults = new PropertyBuilder();
    settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(rawStore, defaults),
        defaults, new DefaultValidatingPreferenceStore(defaults));
    module = new CacheEngineModule(app, raw);
    eventBus = new EventBus();
  }

  @After
  public void tearDown() {
    MoboConfigInstance.reset();
    ProcReader.statsByApp = false;
  }

  @Test
  public void theStatsByAppSettingSwitchesPerAppReading() {
    // The listeners the running app registers at start (ProcReaderListener).
    SettingsStore appSettings =
        ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore();
    assertFalse(ProcReader.statsByApp);

    appSettings.putBoolean(PreferenceKey.STATS_BY_APP, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(ProcReader.statsByApp);
  }

  @Test
  public void aReloadedConfigThatForbidsCellularExemptsIt() throws Exception {
    File bin = UdpReaderTest.loadConfig(tmp);

    settings.putString(PreferenceKey.OPTIMIZATION_LEVEL, "2");
    DataCompressionProxyManager dcpManager = new DataCompressionProxyManager();
    CacheEngineContext engineContext = new CacheEngineContext(dcpManager);
    AccountDataSource accountDataSource = new AccountDataSource(engineContext, settings);

    UserSettingsFactory.create(module, () -> settings, () -> defaults, () -> eventBus).get();
    NetworkInfo2 level = OptimizationLevelApiFactory.create(module, () -> eventBus,
        () -> accountDataSource, () -> dcpManager, () -> engineContext, () -> settings).get();
    engineContext.updateConnection(ConnectionType.CELLULAR, "LTE", null, settings, level);
    assertFalse(level.isExempt(null));
    assertTrue(level.isCellularForwarding());

    new File(bin, "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
    assertTrue(MoboConfigInstance.applyYaml(
        "global:\n  cellularAllowed: false\n".getBytes(StandardCharsets.UTF_8)));
    assertTrue(level.isExempt(null));
    assertFalse(level.isCellularForwarding());

    // optimization switched off exempts every network
    settings.putString(PreferenceKey.OPTIMIZATION_LEVEL, "0");
    assertTrue(level.isExempt(engineContext.getCurrentNetwork()));
  }
}
