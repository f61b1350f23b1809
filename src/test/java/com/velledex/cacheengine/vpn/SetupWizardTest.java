package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.cache.EventBus;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.cacheengine.manager.ServiceManagerState;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.config.SetupStepConfig.SetupWizardStepAction;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.settings.Callback;
import com.velledex.settings.PropertyBuilder;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.VpnState;
import com.velledex.support.DefaultValidatingPreferenceStore;
import com.velledex.support.MobolizeSharedPreferencesStore;
import com.velledex.support.MobolizeSharedPrefsImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void stepsAreWalkedUntilOnlyTheVpnConsentIsLeft() throws Exception {
    File yml = tmp.newFile("wizard.yml");
    Files.write(yml.toPath(), ("global:\n  setupWizardConfig:\n    steps:\n"
        + "      wifi:\n        action: PROMPT_WIFI\n"
        + "      intro:\n        action: NO_ACTION\n"
        + "      vpn:\n        action: PROMPT_VPN\n").getBytes(StandardCharsets.UTF_8));
    SetupWizardConfig config = new MoboConfigParserFactoryImpl().create()
        .loadMoboConfig(yml.getPath()).getGlobal().getSetupWizardConfig();
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences raw = context.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE);
    SharedPreferencesStore rawStore = new SharedPreferencesStore(raw);
    PropertyBuilder defaults = new PropertyBuilder();
    SettingsStore settings = new MobolizeSharedPrefsImpl(new MobolizeSharedPreferencesStore(rawStore, defaults),
        defaults, new DefaultValidatingPreferenceStore(defaults));
    EventBus eventBus = new EventBus();
    ServiceManagerState stopped = (ServiceManagerState) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ServiceManagerState.class},
        (proxy, method, args) -> method.getName().equals("getVpnState") ? VpnState.STOPPED : null);
    ShadowVpnService.setPrepareResult(new Intent("consent"));

    SetupWizard wizard = new SetupWizard(config, context, settings, eventBus, stopped,
        new FeatureManager(settings, eventBus, rawStore, defaults));
    wizard.start();
    wizard.wifiEnabled = false;

    assertEquals(SetupWizardStepAction.PROMPT_WIFI, wizard.getNextStep().getStepAction());
    wizard.skipWifiStep();
    assertEquals(SetupWizardStepAction.NO_ACTION, wizard.getNextStep().getStepAction());
    assertTrue(wizard.hasPendingSteps());

    final List<Boolean> results = new ArrayList<Boolean>();
    wizard.performStep(wizard.getNextStep(), new Callback<Boolean>() {
      @Override
      public void callback(Boolean done) {
        results.add(done);
      }
    });
    assertEquals(Boolean.TRUE, results.get(0));
    // Every step but the VPN one is recorded, so the wizard counts as completed while the VPN
    // step still waits for consent.
    assertTrue(wizard.isCompleted());
    assertFalse(wizard.hasPendingSteps());
    assertEquals(SetupWizardStepAction.PROMPT_VPN, wizard.getNextStep().getStepAction());

    ShadowVpnService.setPrepareResult(null);
    assertNull(wizard.getNextStep());
  }
}
