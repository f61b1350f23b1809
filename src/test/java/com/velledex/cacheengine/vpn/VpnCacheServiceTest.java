package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cache.blacklist.DomainBlacklistStorageTest;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.cache.ResponseCache;
import com.velledex.http.HttpRequest;
import com.velledex.network.DnsForwarderTest;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.packet.ip.TcpPacketHeader;
import com.velledex.proxyserver.RawPacket;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.VpnState;
import com.velledex.settings.paths.AppDirectories;

import io.pkts.Pcap;
import io.pkts.packet.impl.AbstractPacket;
import io.pkts.protocol.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunParcelFileDescriptor.class, ShadowTunOs.class, ShadowTunVpnService.class,
    VpnCacheServiceTest.ShadowConnectionOwner.class})
public class VpnCacheServiceTest {

  private static final InetSocketAddress APP = new InetSocketAddress("10.8.0.1", 40001);
  private static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;
  private static int nextAppPort = 41000;

  private CacheEngineComponent component;
  private SettingsStore settings;
  private ServiceController<VpnCacheService> controller;
  private HttpServer origin;
  /** The requests the origin got: path and If-None-Match. */
  private final List<String> originHits = new CopyOnWriteArrayList<>();

  /**
   * Which app owns a flow, Android's answer that Robolectric leaves to a service it does not have:
   * the test names the owner.
   */
  @Implements(ConnectivityManager.class)
  public static class ShadowConnectionOwner extends ShadowConnectivityManager {
    static volatile int owner;

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
      return owner;
    }
  }

  @Before
  public void setUp() {
    ShadowTunBuilder.reset();
    ShadowConnectionOwner.owner = Process.INVALID_UID;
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
    if (origin != null) {
      origin.stop(0);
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
  public void udpPacketsAreRelayedToTheServerAndEachAppSocketGetsItsAnswer() throws Exception {
    DatagramSocket echo = echoServer();
    startTunnel();

    InetSocketAddress peer = (InetSocketAddress) echo.getLocalSocketAddress();
    for (int port : new int[] {APP.getPort(), APP.getPort() + 1}) {
      byte[] data = ("ping " + port).getBytes(StandardCharsets.US_ASCII);
      TunDevice.send(DnsForwarderTest.udp(new InetSocketAddress(APP.getAddress(), port), peer, data).getBuffer());
      Ipv4Packet reply = new Ipv4Packet(TunDevice.receive(10000));

      assertEquals(peer.getAddress(), reply.getSourceAddress());
      assertEquals(APP.getAddress(), reply.getDestinationAddress());
      assertEquals(port, reply.getBuffer().getShort(reply.getHeaderLength() + 2) & 0xffff);
      assertArrayEquals(data, DnsForwarderTest.payload(reply));
    }
    echo.close();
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

  /**
   * Enables the DNS heartbeat by a pushed config: every 100 ms once the tunnel has been up 2 s,
   * with any TCP activity (none, on this idle tunnel) recent enough.
   */
  private static void pushDnsHeartbeatConfig() throws Exception {
    assertTrue(MoboConfigInstance.applyYaml(("global:\n  wifiBonding:\n    dnsHeartbeatConfig:\n      enabled: true\n"
        + "      dnsHeartbeatIntervalMS: 100\n      connectIdleThresholdMS: 2000\n      tcpIdleThresholdMS: " + Long.MAX_VALUE
        + "\n      dnsHeartbeatQuery: heartbeat.test\n").getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Starts the tunnel with a DNS responder on 127.0.0.1 that notes the names asked. An app's query
   * comes first, as on a device; the forwarder then asks the server it named.
   */
  private DatagramSocket startTunnelWithAppsDnsQuery(BlockingQueue<String> asked) throws Exception {
    DatagramSocket dns = DnsForwarderTest.dnsServer(new InetSocketAddress("127.0.0.1", 5353), asked);
    startTunnel();
    Message query = Message.newQuery(Record.newRecord(Name.fromString("example.com."), Type.A, DClass.IN));
    TunDevice.send(DnsForwarderTest.udp(APP, (InetSocketAddress) dns.getLocalSocketAddress(), query.toWire()).getBuffer());
    assertEquals("example.com.", asked.poll(10, TimeUnit.SECONDS));
    return dns;
  }

  @Test
  public void dnsHeartbeatAsksTheTunnelsDnsServerWhileTheTunnelIsUp() throws Exception {
    pushDnsHeartbeatConfig();
    BlockingQueue<String> asked = new LinkedBlockingQueue<>();
    DatagramSocket dns = startTunnelWithAppsDnsQuery(asked);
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
  public void aConfigPushEnablingTheDnsHeartbeatStartsItOnTheTunnelThatIsUp() throws Exception {
    BlockingQueue<String> asked = new LinkedBlockingQueue<>();
    DatagramSocket dns = startTunnelWithAppsDnsQuery(asked);
    pushDnsHeartbeatConfig();
    assertEquals("heartbeat.test.", asked.poll(10, TimeUnit.SECONDS));
    dns.close();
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

  @Test
  public void httpFromTheTunnelIsServedFromTheProxysCacheAndRevalidatedWhenStale() throws Exception {
    String host = startOrigin();
    startTunnel();

    assertTrue(get(host, "/fresh").endsWith("\r\n\r\nbody of /fresh"));
    String again = get(host, "/fresh");
    assertTrue(again, again.startsWith("HTTP/1.1 200") && again.endsWith("\r\n\r\nbody of /fresh"));
    get(host, "/stale");
    String revalidated = get(host, "/stale");
    assertTrue(revalidated, revalidated.startsWith("HTTP/1.1 200") && revalidated.endsWith("\r\n\r\nbody of /stale"));
    assertEquals(Arrays.asList("/fresh", "/stale", "/stale \"v1\""), originHits);
  }

  @Test
  public void aUrlTheConfigStubsIsAnsweredThroughTheTunnelWithoutTheOrigin() throws Exception {
    String host = startOrigin();
    pushConfig("global:\n  stubbedRequests:\n    - path: /stubbed\n      response: {statusCode: 200, reason: OK, body: stubbed}\n");
    startTunnel();

    assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nstubbed", get(host, "/stubbed"));
    assertTrue(originHits.isEmpty());
  }

  @Test
  public void aListedDomainOpensTheBlockingPromptWhoseBlockRefusesItAndProceedLetsItPass() throws Exception {
    String host = "localhost:" + startOrigin().split(":")[1];
    Map<String, Integer> listed = new HashMap<>();
    listed.put("blocked.example", 1);
    listed.put("localhost", 1);
    DomainBlacklistStorageTest.update(new DomainBlacklistUpdater(DomainBlacklistStorageTest.dataSourceFactory()), "1", listed);
    settings.put(PreferenceKey.BLACKLIST_LEVEL, 1);
    pushConfig("global:\n  blacklistConfig: {available: true, enabled: true, enableRequestLevelBlacklist: true}\n");
    startTunnel();

    Future<String> refused = decide("blocked.example", DialogInterface.BUTTON_NEGATIVE);
    assertEquals("", refused.get(15, TimeUnit.SECONDS));
    assertEquals("", get("blocked.example", "/page"));
    Future<String> passed = decide(host, DialogInterface.BUTTON_POSITIVE);
    assertTrue(passed.get(15, TimeUnit.SECONDS).endsWith("body of /page"));
    assertTrue(get(host, "/other").endsWith("body of /other"));
    // asked once for each domain
    assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void proceedAfterTheParkedConnectionTimedOutAllowsTheDomain() throws Exception {
    String host = "localhost:" + startOrigin().split(":")[1];
    DomainBlacklistStorageTest.update(new DomainBlacklistUpdater(DomainBlacklistStorageTest.dataSourceFactory()), "1",
        Collections.singletonMap("localhost", 1));
    settings.put(PreferenceKey.BLACKLIST_LEVEL, 1);
    // the prompt stays open 1 s, past the idle time
    pushConfig("global:\n  blacklistConfig: {available: true, enabled: true, enableRequestLevelBlacklist: true}\n"
        + "proxy:\n  idleTimeoutMS: 200\n");
    startTunnel();

    assertEquals("", decide(host, DialogInterface.BUTTON_POSITIVE).get(15, TimeUnit.SECONDS));
    assertTrue(get(host, "/other").endsWith("body of /other"));
    assertNull(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void aRequestWithoutHostGoesToTheFlowsDestination() throws Exception {
    startOrigin(80);
    startTunnel();

    assertTrue(get(null, "/no-host").endsWith("body of /no-host"));
  }

  @Test
  public void withNetworkRestrictionOnAWhitelistedAppOrHostPassesAndAnotherIsRefused() throws Exception {
    String host = startOrigin();
    String otherName = "localhost:" + host.split(":")[1];
    PackageInfo allowed = new PackageInfo();
    allowed.packageName = "com.allowed.app";
    allowed.applicationInfo = new ApplicationInfo();
    allowed.applicationInfo.packageName = allowed.packageName;
    allowed.applicationInfo.uid = 10123;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(allowed);
    settings.putBoolean(PreferenceKey.RESTRICT_NETWORK_ENABLED, true);
    pushConfig("global:\n  restrictNetworkConfig:\n    appWhitelist: [com.allowed.app]\n"
        + "    hostWhitelistRegex: ['127\\.0\\.0\\.1']\n");
    startTunnel();

    ShadowConnectionOwner.owner = 10124;
    assertTrue(get(host, "/listed-host").endsWith("body of /listed-host"));
    assertEquals("", get(otherName, "/other-host"));
    ShadowConnectionOwner.owner = 10123;
    assertTrue(get(otherName, "/listed-app").endsWith("body of /listed-app"));
    assertEquals(Arrays.asList("/listed-host", "/listed-app"), originHits);
  }

  @Test
  public void cacheUsageCountsCachedResponsesAFlushRemovesMatchingEntriesAndAPurgeEmptiesIt() throws Exception {
    String host = startOrigin();
    startTunnel();
    VpnCacheService service = controller.get();
    Account reserved = service.accountManager.getNonMobolizedAccount();
    long each = "body of /one".length();

    get(host, "/one");
    get(host, "/two");
    waitFor(() -> service.cacheService.getAccountUsage(reserved) == 2 * each);
    String key = new ResponseCache(reserved, "GET", new HttpRequest("GET", "http://" + host + "/one", "HTTP/1.1"),
        reserved.getId(), null).toString();
    service.cacheService.flushCachePattern(reserved, "main/" + key);
    waitFor(() -> service.cacheService.getAccountUsage(reserved) == each);
    get(host, "/one");
    get(host, "/two");
    assertEquals(Arrays.asList("/one", "/two", "/one"), originHits);

    service.cacheService.purgeCache(reserved, true);
    assertEquals(0, service.cacheService.getAccountUsage(reserved));
    get(host, "/two");
    assertEquals(Arrays.asList("/one", "/two", "/one", "/two"), originHits);
  }

  @Test
  public void entriesGoneFromDiskAreAnsweredWholeAndAStuckConnectionEndsAfterTheIdleTime() throws Exception {
    String host = startOrigin();
    pushConfig("proxy:\n  idleTimeoutMS: 500\n");
    startTunnel();
    File entries = new File(AppDirectories.CACHE_DIR.getPath(),
        controller.get().accountManager.getNonMobolizedAccount().uid + File.separator + "main");

    get(host, "/fresh");
    Runnable trim = () -> Arrays.stream(entries.listFiles()).forEach(File::delete);
    trim.run();
    assertTrue(get(host, "/fresh").endsWith("\r\n\r\nbody of /fresh"));
    // the origin's 304 comes after the entry it confirms is gone
    get(host, "/stale");
    onRevalidation = trim;
    assertTrue(get(host, "/stale").endsWith("\r\n\r\nbody of /stale"));
    assertEquals(Arrays.asList("/fresh", "/fresh", "/stale", "/stale \"v1\""), originHits);
    // the origin would answer after 2 s
    assertEquals("", get(host, "/stuck"));
  }

  /** Runs before the origin answers a revalidation. */
  private Runnable onRevalidation;

  /**
   * An origin on 127.0.0.1, as "host:port": /stale is stale at once and confirmed by its ETag,
   * /stuck never answers, the rest is fresh for a minute.
   */
  private String startOrigin() throws IOException {
    return startOrigin(0);
  }

  private String startOrigin(int port) throws IOException {
    origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    origin.setExecutor(Executors.newCachedThreadPool());
    origin.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      String validator = ex.getRequestHeaders().getFirst("If-None-Match");
      originHits.add(path + (validator == null ? "" : " " + validator));
      ex.getResponseHeaders().add("Cache-Control", path.equals("/stale") ? "max-age=0" : "max-age=60");
      ex.getResponseHeaders().add("ETag", "\"v1\"");
      try {
        if (path.equals("/stuck")) {
          Thread.sleep(2000);
        }
        if (validator != null) {
          if (onRevalidation != null) {
            onRevalidation.run();
          }
          ex.sendResponseHeaders(304, -1);
          ex.close();
          return;
        }
      } catch (InterruptedException e) {
        return;
      }
      byte[] body = ("body of " + path).getBytes(StandardCharsets.ISO_8859_1);
      ex.sendResponseHeaders(200, body.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(body);
      }
    });
    origin.start();
    return "127.0.0.1:" + origin.getAddress().getPort();
  }

  /**
   * A GET for the host (origin form, as an app sends it to port 80) that waits for the blocking
   * prompt, which the test answers with the button; the proxy's worker idles while it waits.
   */
  private Future<String> decide(String host, int button) throws Exception {
    FutureTask<String> answer = new FutureTask<>(() -> get(host, "/page"));
    new Thread(answer).start();
    Intent[] prompt = new Intent[1];
    waitFor(() -> (prompt[0] = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
    assertEquals(host.split(":")[0], prompt[0].getStringExtra("domain"));
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    Callable<Long> workerCpu = () -> Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().startsWith("ChannelServerWorker-")).mapToLong(t -> threads.getThreadCpuTime(t.getId())).sum();
    long before = workerCpu.call();
    Thread.sleep(1000);
    long used = workerCpu.call() - before;
    assertTrue(used + " ns", used < 200_000_000L);
    Robolectric.buildActivity(VpnDomainBlacklistDialogActivity.class, prompt[0]).setup();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return answer;
  }

  /** Pushes a partner config to the running app. */
  private static void pushConfig(String yaml) throws IOException {
    new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
    assertTrue(MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * A GET an app sends through the tunnel to port 80 on a new TCP connection, in origin form for
   * the Host (HTTP/1.0 without one when null); all that came back until the connection closed.
   */
  private static String get(String host, String path) throws Exception {
    InetSocketAddress app = new InetSocketAddress(APP.getAddress(), nextAppPort++);
    InetSocketAddress server = new InetSocketAddress(InetAddress.getLoopbackAddress(), 80);
    byte[] request = ("GET " + path + (host == null ? " HTTP/1.0\r\n" : " HTTP/1.1\r\nHost: " + host + "\r\n") + "\r\n")
        .getBytes(StandardCharsets.ISO_8859_1);
    long seq = 1000;
    sendTcp(app, server, seq++, 0, SYN, null);
    TcpPacket tcp = receiveTcp(app);
    sendTcp(app, server, seq, tcp.getSeq() + 1, PSH | ACK, request);
    seq += request.length;
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    while (!(tcp = receiveTcp(app)).hasFlag(RST)) {
      answer.write(tcp.getPacket().buffer.array(), tcp.getPayloadOffset(), tcp.getPayloadLength());
      long ack = tcp.getSeq() + tcp.getPayloadLength();
      if (tcp.hasFlag(FIN)) {
        sendTcp(app, server, seq, ack + 1, FIN | ACK, null);
        break;
      }
      if (tcp.getPayloadLength() > 0) {
        sendTcp(app, server, seq, ack, ACK, null);
      }
    }
    return answer.toString("ISO-8859-1");
  }

  private static void sendTcp(InetSocketAddress from, InetSocketAddress to, long seq, long ack, int flags, byte[] data)
      throws Exception {
    TcpPacketHeader header = new TcpPacketHeader(from.getAddress(), to.getAddress());
    header.build(from, to, seq, ack, flags, 65535, data == null ? null : ByteBuffer.wrap(data));
    ByteBuffer head = header.getHeaderBuffer();
    ByteBuffer packet = ByteBuffer.allocate(head.remaining() + (data == null ? 0 : data.length));
    packet.put(head).put(data == null ? new byte[0] : data).flip();
    TunDevice.send(packet);
  }

  /** The next TCP segment the service wrote to the app's port. */
  private static TcpPacket receiveTcp(InetSocketAddress app) throws Exception {
    while (true) {
      ByteBuffer packet = TunDevice.receive(15000);
      assertNotNull("no answer in the tunnel", packet);
      RawPacket raw = new RawPacket(0, packet.remaining(), null);
      raw.buffer.put(packet).flip();
      Ipv4Packet ip = new Ipv4Packet(raw.buffer);
      TcpPacket tcp = new TcpPacket(raw, ip.getHeaderLength(), ip.getPayloadLength());
      if (ip.getProtocol() == 6 && tcp.getDestinationPort() == app.getPort()) {
        return tcp;
      }
    }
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
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    memory.totalMem = 4L << 30;
    shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    prepareActiveNetwork();
    ServiceController<VpnCacheService> started =
        Robolectric.buildService(VpnCacheService.class).create().startCommand(0, 1);
    waitFor(() -> TunDevice.isOpen() && component.getServiceManagerState().getVpnState() == VpnState.STARTED);
    return started;
  }

  /**
   * Gives Robolectric's active network this host's IPv4 address, so the service finds a local
   * address to tunnel from (it looks the address up among the real interfaces), and this machine
   * as its DNS server, and allows background data, as an unrestricted device does; the address.
   */
  public static InetAddress prepareActiveNetwork() throws Exception {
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
    return host;
  }

  /** A UDP echo server on 127.0.0.1 that answers each datagram until it is closed. */
  private static DatagramSocket echoServer() throws Exception {
    DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while (true) {
          byte[] buffer = new byte[512];
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          echo.receive(packet);
          echo.send(packet);
        }
      } catch (Exception e) {
        // Closed; a test fails on a missing answer.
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
