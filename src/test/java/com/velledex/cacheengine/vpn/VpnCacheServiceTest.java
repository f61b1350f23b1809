package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.network.DnsForwarderTest;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.VpnState;
import com.velledex.settings.paths.AppDirectories;

import io.pkts.Pcap;
import io.pkts.packet.impl.AbstractPacket;
import io.pkts.protocol.Protocol;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunParcelFileDescriptor.class, ShadowTunOs.class, ShadowTunVpnService.class})
public class VpnCacheServiceTest {

  private static final InetSocketAddress APP = new InetSocketAddress("10.8.0.1", 40001);

  private CacheEngineComponent component;
  private SettingsStore settings;
  private ServiceController<VpnCacheService> controller;

  @Before
  public void setUp() {
    ShadowTunBuilder.reset();
    Application app = RuntimeEnvironment.getApplication();
    component = ((CacheEngineApplication) app).getComponent();
    settings = component.getSettingsStore();
  }

  @After
  public void tearDown() throws Exception {
    if (controller != null) {
      controller.get().onCommand(RuntimeEnvironment.getApplication(), 112, 0, null);
      waitFor(() -> !TunDevice.isOpen());
    }
  }

  @Test
  public void withoutLicenceTheServiceStopsItselfAndRevokeClearsConsent() {
    settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, false);
    settings.putBoolean(PreferenceKey.ENABLED, false);
    settings.putBoolean(PreferenceKey.HASVPN, true);
    ServiceController<VpnCacheService> unlicensed = Robolectric.buildService(VpnCacheService.class).create().startCommand(0, 1);
    assertTrue(shadowOf(unlicensed.get()).isStoppedBySelf());

    unlicensed.get().onRevoke();
    assertFalse(settings.getBoolean(PreferenceKey.HASVPN));
    boolean revoked = false;
    for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      revoked |= "com.velledex.cacheengine.VPN_REVOKED".equals(intent.getAction());
    }
    assertTrue(revoked);
  }

  @Test
  public void tunnelComesUpWithTheBuilderSettingsAndGoesDownOnDisable() throws Exception {
    startTunnel();
    assertEquals(8192, ShadowTunBuilder.mtu);
    assertTrue(ShadowTunBuilder.addresses.contains(BaseVpnCacheService.VPN_ADDRESSv4 + "/32"));
    assertTrue(ShadowTunBuilder.routes.contains("0.0.0.0/0"));
    assertFalse(ShadowTunBuilder.dnsServers.isEmpty());
    assertTrue(ShadowTunBuilder.disallowedApps.contains(RuntimeEnvironment.getApplication().getPackageName()));
    assertEquals(VpnState.STARTED, component.getServiceManagerState().getVpnState());

    controller.get().onCommand(RuntimeEnvironment.getApplication(), 112, 0, null);
    waitFor(() -> !TunDevice.isOpen());
    assertEquals(VpnState.STOPPED, component.getServiceManagerState().getVpnState());
    controller = null;
  }

  @Test
  public void udpPacketIsRelayedToTheServerAndTheAnswerComesBack() throws Exception {
    DatagramSocket echo = echoServer();
    startTunnel();

    InetSocketAddress peer = (InetSocketAddress) echo.getLocalSocketAddress();
    byte[] data = "ping".getBytes(StandardCharsets.US_ASCII);
    TunDevice.send(DnsForwarderTest.udp(APP, peer, data).getBuffer());
    Ipv4Packet reply = new Ipv4Packet(TunDevice.receive(10000));
    echo.close();

    assertEquals(peer.getAddress(), reply.getSourceAddress());
    assertEquals(APP.getAddress(), reply.getDestinationAddress());
    assertArrayEquals(data, DnsForwarderTest.payload(reply));
  }

  @Test
  public void dnsQueryIsAnsweredThroughTheForwarder() throws Exception {
    // Without DNS settings the forwarder asks the server the app named; the DNS ports are 53 and
    // 5353, so the test's server takes the unprivileged one.
    DatagramSocket dns = DnsForwarderTest.dnsServer(new InetSocketAddress("127.0.0.1", 5353), new LinkedBlockingQueue<>());
    startTunnel();

    Message query = Message.newQuery(Record.newRecord(Name.fromString("example.com."), Type.A, DClass.IN));
    InetSocketAddress resolver = (InetSocketAddress) dns.getLocalSocketAddress();
    TunDevice.send(DnsForwarderTest.udp(APP, resolver, query.toWire()).getBuffer());
    Ipv4Packet reply = new Ipv4Packet(TunDevice.receive(10000));
    dns.close();

    assertEquals(resolver.getAddress(), reply.getSourceAddress());
    Message answer = new Message(DnsForwarderTest.payload(reply));
    assertEquals(query.getHeader().getID(), answer.getHeader().getID());
    assertEquals("10.1.2.3", ((ARecord) answer.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());
  }

  @Test
  public void dnsHeartbeatAsksTheTunnelsDnsServerWhileTheTunnelIsUp() throws Exception {
    // Enabled by a pushed config: every 100 ms once the tunnel has been up 2 s, with any TCP
    // activity (none, on this idle tunnel) recent enough.
    assertTrue(MoboConfigInstance.applyYaml(("global:\n  wifiBonding:\n    dnsHeartbeatConfig:\n      enabled: true\n"
        + "      dnsHeartbeatIntervalMS: 100\n      connectIdleThresholdMS: 2000\n      tcpIdleThresholdMS: " + Long.MAX_VALUE
        + "\n      dnsHeartbeatQuery: heartbeat.test\n").getBytes(StandardCharsets.UTF_8)));
    BlockingQueue<String> asked = new LinkedBlockingQueue<>();
    DatagramSocket dns = DnsForwarderTest.dnsServer(new InetSocketAddress("127.0.0.1", 5353), asked);
    startTunnel();
    // An app's query comes first, as on a device; the forwarder then asks the server it named.
    Message query = Message.newQuery(Record.newRecord(Name.fromString("example.com."), Type.A, DClass.IN));
    TunDevice.send(DnsForwarderTest.udp(APP, (InetSocketAddress) dns.getLocalSocketAddress(), query.toWire()).getBuffer());
    assertEquals("example.com.", asked.poll(10, TimeUnit.SECONDS));
    assertEquals("heartbeat.test.", asked.poll(10, TimeUnit.SECONDS));
    assertEquals("heartbeat.test.", asked.poll(10, TimeUnit.SECONDS));

    controller.get().onCommand(RuntimeEnvironment.getApplication(), 112, 0, null);
    waitFor(() -> !TunDevice.isOpen());
    controller = null;
    Thread.sleep(200);
    asked.clear();
    Thread.sleep(500);
    dns.close();
    assertTrue(asked.isEmpty());
  }

  @Test
  public void packetsAreCapturedToAPcapFileWhileTracePacketsIsOn() throws Exception {
    settings.putBoolean(PreferenceKey.TRACE_PACKETS, true);
    startTunnel();

    DatagramSocket echo = echoServer();
    byte[] data = "traced".getBytes(StandardCharsets.US_ASCII);
    TunDevice.send(DnsForwarderTest.udp(APP, (InetSocketAddress) echo.getLocalSocketAddress(), data).getBuffer());
    TunDevice.receive(10000);
    echo.close();
    // Turning it off at runtime closes the file, which holds the capture until then.
    settings.putBoolean(PreferenceKey.TRACE_PACKETS, false);
    File pcapFile = new File(AppDirectories.USER_DIR + "logs", "packets.pcap");
    waitFor(() -> pcapFile.length() > 24);

    List<byte[]> payloads = new ArrayList<>();
    Pcap pcap = Pcap.openStream(pcapFile);
    pcap.loop(packet -> payloads.add(((AbstractPacket) packet.getPacket(Protocol.UDP)).getPayload().getArray()));
    pcap.close();
    // The app's datagram and the echoed answer.
    assertEquals(2, payloads.size());
    assertArrayEquals(data, payloads.get(0));
    assertArrayEquals(data, payloads.get(1));
  }

  /**
   * Starts the service behind the licence gate, as after the licence flow, with consent given and
   * Safe Web on (a feature the pausing rules keep the tunnel up for).
   */
  private void startTunnel() throws Exception {
    controller = startTunnel(component);
  }

  /** The same start for any test of the running service; the caller stops it with command 112. */
  static ServiceController<VpnCacheService> startTunnel(CacheEngineComponent component) throws Exception {
    SettingsStore settings = component.getSettingsStore();
    settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
    settings.putBoolean(PreferenceKey.BLACKLIST_ENABLED, true);
    settings.putBoolean(PreferenceKey.ENABLED, true);
    settings.putBoolean(PreferenceKey.HASVPN, true);
    // The MTU an earlier start stored: the first start on a device with this much memory raises
    // it, and the change restarts a running service.
    settings.putString(PreferenceKey.VPN_MTU, "8192");
    prepareActiveNetwork();
    ServiceController<VpnCacheService> started =
        Robolectric.buildService(VpnCacheService.class).create().startCommand(0, 1);
    waitFor(() -> TunDevice.isOpen() && component.getServiceManagerState().getVpnState() == VpnState.STARTED);
    return started;
  }

  /**
   * Gives Robolectric's active network this host's IPv4 address, so the service finds a local
   * address to tunnel from (it looks the address up among the real interfaces), and this machine
   * as its DNS server, and allows background data, as an unrestricted device does.
   */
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
    properties.addDnsServer(InetAddress.getLoopbackAddress());
    shadowOf(cm).setLinkProperties(network, properties);
    shadowOf(cm).setBackgroundDataSetting(true);
  }

  /** A UDP echo server on 127.0.0.1 that answers one datagram. */
  private static DatagramSocket echoServer() throws Exception {
    DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        echo.receive(packet);
        echo.send(packet);
      } catch (Exception e) {
        // The test fails on the missing answer.
      }
    }).start();
    return echo;
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    long deadline = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
