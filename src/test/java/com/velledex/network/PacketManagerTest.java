package com.velledex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.connector.ConnectorConfig;
import com.velledex.connector.HandlerFactory;
import com.velledex.connector.SocketProtector;
import com.velledex.connector.TcpConnector;
import com.velledex.packet.ip.IpPacket;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.packet.ip.TcpPacketHeader;
import com.velledex.proxyserver.ActivityStats;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.RawPacket;
import com.velledex.settings.SettingsStore;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PacketManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void truncatedTcpPacketIsDroppedAndTheNextSynIsAnswered() throws Exception {
    UdpReaderTest.loadConfig(tmp);
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    BlockingQueue<ByteBuffer> written = new LinkedBlockingQueue<>();
    SettingsStore settings = UdpReaderTest.answering(SettingsStore.class, name -> false);
    ActivityStats stats = UdpReaderTest.answering(ActivityStats.class, name -> null);
    ForegroundAppHandler platform = UdpReaderTest.answering(ForegroundAppHandler.class,
        name -> name.equals("getConnectionType") ? ConnectionType.WIFI
            : name.equals("getSettings") ? settings
            : name.equals("getActivityStats") ? stats : null);
    NetworkRouter router = (NetworkRouter) java.lang.reflect.Proxy.newProxyInstance(
        NetworkRouter.class.getClassLoader(), new Class<?>[] {NetworkRouter.class},
        (proxy, method, args) -> {
          if (method.getName().equals("write")) {
            ByteBuffer copy = ByteBuffer.allocate(100);
            copy.put(((IpPacket) args[0]).getHeaderBuffer()).flip();
            written.add(copy);
            return 0L;
          }
          return null;
        });
    SocketProtector protector = UdpReaderTest.answering(SocketProtector.class, name -> {
      try {
        SocketChannel channel = SocketChannel.open();
        channel.configureBlocking(false);
        return channel;
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    });
    TcpConnector tracker = new TcpConnector(new ConnectorConfig("127.0.0.1", 0, new HandlerFactory() { }));
    tracker.start(null, platform, protector);
    NetworkMonitor monitor = UdpReaderTest.answering(NetworkMonitor.class, name -> null);
    PacketManager manager = new UdpReaderPool(protector, platform, router, null, tracker,
        MoboConfigInstance.get().getGlobal(), monitor);
    manager.start();

    InetAddress app = InetAddress.getByName("10.0.0.2");
    TcpPacketHeader syn = new TcpPacketHeader(app, InetAddress.getLoopbackAddress());
    syn.build(new InetSocketAddress(app, 40000),
        new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()), 1000, 0, 2,
        65535, null);
    ByteBuffer whole = syn.getHeaderBuffer();

    // the IP header claims 40 bytes but the TCP header's data offset says 60
    RawPacket truncated = new RawPacket(1, 2048, null);
    truncated.buffer.put(whole.duplicate()).flip();
    truncated.buffer.put(32, (byte) 0xf0);
    manager.processPacket(truncated);
    assertEquals(0, manager.getHandlerCount());

    RawPacket packet = new RawPacket(2, 2048, null);
    packet.buffer.put(whole.duplicate()).flip();
    manager.processPacket(packet);
    assertEquals(1, manager.getHandlerCount());
    RawPacket answer = new RawPacket(3, 2048, null);
    answer.buffer.put(written.poll(5, TimeUnit.SECONDS)).flip();
    Ipv4Packet ip = new Ipv4Packet(answer.buffer);
    TcpPacket synAck = new TcpPacket(answer, ip.getHeaderLength(), ip.getPayloadLength());
    assertTrue(synAck.hasFlag(2 | 16));
    assertEquals(1001, synAck.getAck());

    // a packet of no known connection is answered with a reset
    TcpPacketHeader orphan = new TcpPacketHeader(app, InetAddress.getLoopbackAddress());
    orphan.build(new InetSocketAddress(app, 40001),
        new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()), 5000, 7000, 16,
        65535, null);
    RawPacket stray = new RawPacket(4, 2048, null);
    stray.buffer.put(orphan.getHeaderBuffer()).flip();
    manager.processPacket(stray);
    TcpPacket reset;
    do {
      RawPacket sent = new RawPacket(5, 2048, null);
      sent.buffer.put(written.poll(5, TimeUnit.SECONDS)).flip();
      Ipv4Packet sentIp = new Ipv4Packet(sent.buffer);
      reset = new TcpPacket(sent, sentIp.getHeaderLength(), sentIp.getPayloadLength());
    } while (reset.getDestinationPort() != 40001);
    assertTrue(reset.hasFlag(4));
    assertEquals(7000, reset.getSeq());
    tracker.shutdown();
    server.close();
  }

  @Test
  public void blockedAppPortIsDroppedAndIdleReadersAreCleanedUp() throws Exception {
    UdpReaderTest.loadConfig(tmp);
    MoboConfigInstance.applyYaml(("global:\n  udpBlockConfig:\n    blockedAppPorts:\n"
        + "      com.blocked.app: [5000]\n").getBytes(StandardCharsets.UTF_8));
    List<Object> closed = new ArrayList<>();
    ActivityStats stats = UdpReaderTest.answering(ActivityStats.class,
        name -> new String[] {"com.blocked.app"});
    ForegroundAppHandler platform = UdpReaderTest.answering(ForegroundAppHandler.class,
        name -> name.equals("getConnectionType") ? ConnectionType.WIFI
            : name.equals("getActivityStats") ? stats : null);
    // Readers for port 5001 were last active long ago, the others just now.
    NetworkRouter router = (NetworkRouter) java.lang.reflect.Proxy.newProxyInstance(
        NetworkRouter.class.getClassLoader(), new Class<?>[] {NetworkRouter.class},
        (proxy, method, args) -> method.getName().equals("createUDPReader")
            ? reader(((InetSocketAddress) args[1]).getPort() == 5001 ? 0 : Long.MAX_VALUE, closed)
            : null);
    PacketManager manager = new UdpReaderPool(null, platform, router, null, null,
        MoboConfigInstance.get().getGlobal(),
        UdpReaderTest.answering(NetworkMonitor.class, name -> null));

    InetSocketAddress app = new InetSocketAddress("10.0.0.2", 40000);
    byte[] data = {1, 2, 3};
    for (int port : new int[] {5000, 5001, 5002}) {
      manager.processPacket(raw(DnsForwarderTest.udp(app, new InetSocketAddress("127.0.0.1", port), data)));
    }
    assertEquals(2, manager.udpReaders.size());
    assertFalse(manager.udpReaders.containsKey(Arrays.asList(app, new InetSocketAddress("127.0.0.1", 5000))));

    // A minute later the next packet cleans up the reader idle since the previous cleanup.
    manager.lastCleanupTime -= 61000;
    manager.processPacket(raw(DnsForwarderTest.udp(app, new InetSocketAddress("127.0.0.1", 5000), data)));
    assertEquals(Collections.singleton(Arrays.asList(app, new InetSocketAddress("127.0.0.1", 5002))),
        manager.udpReaders.keySet());
    assertEquals(1, closed.size());
  }

  private static RawPacket raw(Ipv4Packet packet) {
    RawPacket raw = new RawPacket(1, 2048, null);
    raw.buffer.put(packet.getBuffer()).flip();
    return raw;
  }

  private static UdpTunnelReader reader(long lastActivity, List<Object> closed) {
    return (UdpTunnelReader) java.lang.reflect.Proxy.newProxyInstance(UdpTunnelReader.class.getClassLoader(),
        new Class<?>[] {UdpTunnelReader.class}, (proxy, method, args) -> {
          if (method.getName().equals("close")) {
            closed.add(proxy);
          }
          return method.getName().equals("getLastActivity") ? lastActivity
              : method.getReturnType() == boolean.class ? Boolean.TRUE
              : method.getReturnType() == int.class ? 0 : null;
        });
  }
}
