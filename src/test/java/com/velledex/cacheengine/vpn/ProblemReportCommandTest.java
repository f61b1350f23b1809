package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.managementconsole.MmcStandIn;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Command 512: the running VPN service sends the report it carries to the management console. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunParcelFileDescriptor.class, ShadowTunOs.class, ShadowTunVpnService.class})
public class ProblemReportCommandTest {

  private MmcStandIn mmc;
  private ServiceController<VpnCacheService> controller;

  @After
  public void tearDown() throws Exception {
    if (controller != null) {
      controller.get().onCommand(RuntimeEnvironment.getApplication(), 112, 0, null);
      VpnCacheServiceTest.waitFor(() -> !TunDevice.isOpen());
    }
    if (mmc != null) {
      mmc.stop();
    }
  }

  /** The console stand-in up, the agent registered with it, and the VPN service running. */
  private SettingsStore startWithConsole() throws Exception {
    ShadowTunBuilder.reset();
    mmc = new MmcStandIn();
    CacheEngineComponent component = ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent();
    SettingsStore settings = component.getSettingsStore();
    settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
    settings.putString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
    settings.putString(PreferenceKey.MMC_OWNER_GUID, "owner-1");
    settings.putLong(PreferenceKey.AOID, 42L);
    controller = VpnCacheServiceTest.startTunnel(component);
    return settings;
  }

  private int reportsReceived() {
    int reports = 0;
    for (MmcStandIn.Call call : mmc.calls) {
      if (call.method.equals("postProblemReport")) {
        reports++;
      }
    }
    return reports;
  }

  @Test
  public void reportCommandReachesTheConsoleWithTheDeviceIdentifiers() throws Exception {
    SettingsStore settings = startWithConsole();

    ServiceManager.sendCommandWithExtra(RuntimeEnvironment.getApplication(), 512, "string",
        "{\"description\":\"Pages load slowly\"}");
    VpnCacheServiceTest.waitFor(() -> settings.getString(PreferenceKey.LAST_PR_RESULT) != null
        && !settings.getString(PreferenceKey.LAST_PR_RESULT).isEmpty());

    assertEquals("SUCCESS", settings.getString(PreferenceKey.LAST_PR_RESULT));
    MmcStandIn.Call report = null;
    for (MmcStandIn.Call call : mmc.calls) {
      if (call.method.equals("postProblemReport")) {
        report = call;
      }
    }
    assertNotNull(report);
    assertEquals(settings.getString(PreferenceKey.MMC_AGENT_GUID), report.header("agentGuid"));
    assertEquals("owner-1", report.header("ownerGuid"));
    assertEquals(String.valueOf(settings.getLong(PreferenceKey.AOID)), report.header("agentOid"));
    JSONObject body = new JSONObject(new String(report.body, StandardCharsets.UTF_8));
    assertEquals("Pages load slowly", body.getString("description"));
    assertTrue(body.has("model"));
  }

  @Test
  public void helpsReportEntrySendsOneReportAndTellsTheUser() throws Exception {
    startWithConsole();
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

    Preference entry = help.findPreference("pref_problem_report");
    entry.getOnPreferenceClickListener().onPreferenceClick(entry);
    VpnCacheServiceTest.waitFor(() -> ShadowToast.shownToastCount() == 2);

    assertEquals("Problem report sent.", ShadowToast.getTextOfLatestToast());
    assertEquals(1, reportsReceived());
  }
}
