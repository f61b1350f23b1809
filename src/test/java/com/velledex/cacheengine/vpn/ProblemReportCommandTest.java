package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.managementconsole.MmcStandIn;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.VpnState;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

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
      waitFor(() -> !TunDevice.isOpen());
    }
    if (mmc != null) {
      mmc.stop();
    }
  }

  @Test
  public void reportCommandReachesTheConsoleWithTheDeviceIdentifiers() throws Exception {
    ShadowTunBuilder.reset();
    mmc = new MmcStandIn();
    CacheEngineComponent component = ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent();
    SettingsStore settings = component.getSettingsStore();
    settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
    settings.putString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
    settings.putString(PreferenceKey.MMC_OWNER_GUID, "owner-1");
    settings.putLong(PreferenceKey.AOID, 42L);
    // Started behind the licence gate, as after the licence flow, with consent given.
    settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
    settings.putBoolean(PreferenceKey.BLACKLIST_ENABLED, true);
    settings.putBoolean(PreferenceKey.ENABLED, true);
    settings.putBoolean(PreferenceKey.HASVPN, true);
    settings.putString(PreferenceKey.VPN_MTU, "8192");
    prepareActiveNetwork();
    controller = Robolectric.buildService(VpnCacheService.class).create().startCommand(0, 1);
    waitFor(() -> TunDevice.isOpen() && component.getServiceManagerState().getVpnState() == VpnState.STARTED);

    ServiceManager.sendCommandWithExtra(RuntimeEnvironment.getApplication(), 512, "string",
        "{\"description\":\"Pages load slowly\"}");
    waitFor(() -> settings.getString(PreferenceKey.LAST_PR_RESULT) != null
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

  /** Gives the active network this host's IPv4 address, so the service finds one to tunnel from. */
  private static void prepareActiveNetwork() throws Exception {
    InetAddress host = null;
    for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress address : Collections.list(ni.getInetAddresses())) {
        if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
          host = address;
        }
      }
    }
    assertNotNull("no IPv4 interface on this host", host);
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = cm.getActiveNetwork();
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(network, capabilities);
    LinkProperties properties = new LinkProperties();
    properties.addLinkAddress(new LinkAddress(host, 24));
    shadowOf(cm).setLinkProperties(network, properties);
    shadowOf(cm).setBackgroundDataSetting(true);
  }

  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
