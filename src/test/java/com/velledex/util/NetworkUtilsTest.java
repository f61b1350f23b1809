package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.vpn.VpnCacheServiceTest;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.network.UdpReaderTest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private final ConnectivityManager connectivity =
      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

  @Test
  public void activeConnectionTypeFollowsTheActiveNetwork() {
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
    assertEquals(ConnectionType.WIFI, NetworkUtils.getActiveConnectionType(context));
    shadowOf(connectivity).setActiveNetworkInfo(null);
    assertEquals(ConnectionType.NONE, NetworkUtils.getActiveConnectionType(context));
  }

  @Test
  public void connectionTestReportsBlockedOnlyWhenTheTestServerCannotBeReached() throws Exception {
    UdpReaderTest.loadConfig(tmp);
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    int open = server.getLocalPort();
    MoboConfigInstance.applyYaml(("global:\n  wifiBonding:\n    connectionTestAddress: 127.0.0.1\n"
        + "    connectionTestPort: " + open + "\n    connectionTestTimeoutMS: 2000\n")
        .getBytes(StandardCharsets.UTF_8));
    BlockingQueue<Boolean> blocked = new LinkedBlockingQueue<>();
    shadowOf(connectivity).setBackgroundDataSetting(true);
    shadowOf(connectivity).setRestrictBackgroundStatus(
        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    NetworkUtils.testConnection(context, blocked::add, null);
    assertEquals(Boolean.FALSE, blocked.poll(5, TimeUnit.SECONDS));

    server.close();
    NetworkUtils.testConnection(context, blocked::add, null);
    assertEquals(Boolean.TRUE, blocked.poll(5, TimeUnit.SECONDS));

    // Without Data Saver the server is not tried and nothing counts as blocked.
    shadowOf(connectivity).setRestrictBackgroundStatus(
        ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
    NetworkUtils.testConnection(context, blocked::add, null);
    assertEquals(Boolean.FALSE, blocked.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void connectionTestWithoutAnAddressStillReports() throws Exception {
    UdpReaderTest.loadConfig(tmp);
    BlockingQueue<Boolean> blocked = new LinkedBlockingQueue<>();
    shadowOf(connectivity).setBackgroundDataSetting(false);
    NetworkUtils.testConnection(context, blocked::add, null);
    assertEquals(Boolean.TRUE, blocked.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void interfacesOfTheActiveNetworkAreFoundByItsLinkAddresses() throws Exception {
    InetAddress host = VpnCacheServiceTest.prepareActiveNetwork();
    Network network = connectivity.getActiveNetwork();

    ConnectionType active = NetworkUtils.getActiveConnectionType(context);
    assertEquals(Collections.singletonList(NetworkInterface.getByInetAddress(host)),
        NetworkUtils.getNetworkInterfaces(context, active, null));
    assertEquals(Collections.singletonList(host), NetworkUtils.getNetworkAddresses(context, network));
    ConnectionType other = active == ConnectionType.WIFI ? ConnectionType.CELLULAR : ConnectionType.WIFI;
    assertTrue(NetworkUtils.getNetworkInterfaces(context, other, null).isEmpty());
  }
}
