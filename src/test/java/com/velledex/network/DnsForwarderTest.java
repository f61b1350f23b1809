package com.velledex.network;

import static org.junit.Assert.assertEquals;

import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.connector.SocketProtector;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.UdpPacket;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DnsForwarderTest {

  /**
   * A tunnel-side router that keeps what is written back (TCP always just active), and a
   * protector with plain channels.
   */
  public static NetworkRouter router(final BlockingQueue<Ipv4Packet> written) {
    return (NetworkRouter) Proxy.newProxyInstance(NetworkRouter.class.getClassLoader(),
        new Class<?>[] {NetworkRouter.class}, (proxy, method, args) -> {
          if (method.getName().equals("write")) {
            ByteBuffer header = ((UdpPacket) args[0]).getHeaderBuffer();
            ByteBuffer payload = ((ByteBuffer) args[1]).duplicate();
            ByteBuffer packet = ByteBuffer.allocate(header.remaining() + payload.remaining());
            packet.put(header).put(payload).flip();
            written.add(new Ipv4Packet(packet));
            return 0L;
          }
          if (method.getReturnType() == long.class) {
            return System.currentTimeMillis();
          }
          return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
  }

  public static SocketProtector protector() {
    return (SocketProtector) Proxy.newProxyInstance(SocketProtector.class.getClassLoader(),
        new Class<?>[] {SocketProtector.class}, (proxy, method, args) -> {
          if (method.getName().equals("createDatagramChannel")) {
            return DatagramChannel.open();
          }
          if (method.getName().equals("close")) {
            ((java.nio.channels.Channel) args[0]).close();
          }
          return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        });
  }

  public static Ipv4Packet udp(InetSocketAddress from, InetSocketAddress to, byte[] data) {
    UdpPacket header = new UdpPacket(from.getAddress(), to.getAddress());
    header.build(from, to, ByteBuffer.wrap(data), false);
    ByteBuffer head = header.getHeaderBuffer();
    ByteBuffer packet = ByteBuffer.allocate(head.remaining() + data.length);
    packet.put(head).put(data).flip();
    return new Ipv4Packet(packet);
  }

  public static byte[] payload(Ipv4Packet packet) {
    int offset = packet.getHeaderLength() + 8;
    byte[] data = new byte[packet.getPayloadLength() - 8];
    System.arraycopy(packet.getBuffer().array(), offset, data, 0, data.length);
    return data;
  }

  /** A DNS server on 127.0.0.1 that answers A queries with 10.1.2.3 until it is closed. */
  public static DatagramSocket dnsServer() throws Exception {
    return dnsServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
        new LinkedBlockingQueue<>());
  }

  /** The same server on the given address; the name of each query goes to {@code asked}. */
  public static DatagramSocket dnsServer(InetSocketAddress address, BlockingQueue<String> asked)
      throws Exception {
    DatagramSocket server = new DatagramSocket(address);
    Thread dns = new Thread(() -> {
      try {
        byte[] buffer = new byte[512];
        while (true) {
          DatagramPacket request = new DatagramPacket(buffer, buffer.length);
          server.receive(request);
          Message query = new Message(java.util.Arrays.copyOf(buffer, request.getLength()));
          asked.add(query.getQuestion().getName().toString());
          Message answer = new Message(query.getHeader().getID());
          answer.getHeader().setFlag(Flags.QR);
          answer.addRecord(query.getQuestion(), Section.QUESTION);
          answer.addRecord(new ARecord(query.getQuestion().getName(), DClass.IN, 60,
              InetAddress.getByName("10.1.2.3")), Section.ANSWER);
          byte[] wire = answer.toWire();
          server.send(new DatagramPacket(wire, wire.length, request.getSocketAddress()));
        }
      } catch (Exception e) {
        // The test fails on the missing answer.
      }
    });
    dns.start();
    return server;
  }

  @Test
  public void queryIsAnsweredByTheServerAndComesBackIntoTheTunnel() throws Exception {
    DatagramSocket server = dnsServer();

    BlockingQueue<Ipv4Packet> written = new LinkedBlockingQueue<>();
    InetSocketAddress app = new InetSocketAddress("10.0.0.2", 40000);
    InetSocketAddress tunnelDns = new InetSocketAddress("10.0.0.1", 53);
    DnsForwarder forwarder = new DnsForwarder(app,
        Collections.singletonList((InetSocketAddress) server.getLocalSocketAddress()), false,
        protector(), router(written), null, null, null, new TrafficStatsRecorder(), null, null);
    forwarder.start();
    Message query = Message.newQuery(
        Record.newRecord(Name.fromString("example.test."), Type.A, DClass.IN));
    forwarder.receive(app, tunnelDns, udp(app, tunnelDns, query.toWire()));

    Ipv4Packet reply = written.poll(10, TimeUnit.SECONDS);
    forwarder.close();
    server.close();
    assertEquals(tunnelDns.getAddress(), reply.getSourceAddress());
    assertEquals(app.getAddress(), reply.getDestinationAddress());
    assertEquals(17, reply.getProtocol());
    Message answer = new Message(payload(reply));
    assertEquals(query.getHeader().getID(), answer.getHeader().getID());
    assertEquals("10.1.2.3",
        ((ARecord) answer.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());
  }

  @Test
  public void configuredServersComeFromTheSettingsOnlyWithExplicitOrSafeDns() {
    final java.util.Map<String, Object> values = new java.util.HashMap<>();
    values.put("dns_primary_dns_ip", "127.0.0.1");
    values.put("dns_secondary_dns_ip", "");
    com.velledex.settings.SettingsStore settings = (com.velledex.settings.SettingsStore)
        Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {com.velledex.settings.SettingsStore.class}, (proxy, method, args) -> {
              Object value = values.get(((com.velledex.settings.PreferenceKey) args[0]).getKey());
              return value != null ? value
                  : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
    assertEquals(null, DnsForwarder.getConfiguredServers(settings));
    values.put("dns_use_safe_dns", true);
    assertEquals(Collections.singletonList(new InetSocketAddress("127.0.0.1", 53)),
        DnsForwarder.getConfiguredServers(settings));
  }
}
