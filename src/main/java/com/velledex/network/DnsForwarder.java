package com.velledex.network;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.connector.SocketProtector;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.UdpPacket;
import com.velledex.proxy.blacklist.DomainBlacklistManager;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Answers the DNS queries read from the tunnel: a query for a blocked domain gets NXDOMAIN, any
 * other is sent to the servers in turn over a protected socket, and the first answer goes back
 * into the tunnel as a UDP packet from the address the app asked.
 */
public final class DnsForwarder implements DnsReader {

  private static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger("DnsForwarder");
  private static final int TIMEOUT_MS = 5000;

  private final List<InetSocketAddress> servers;
  private final boolean safeDns;
  private final SocketProtector protector;
  private final NetworkRouter router;
  private final DomainBlacklistManager blacklist;
  private final TrafficStatsRecorder stats;
  private volatile ExecutorService executor;

  public DnsForwarder(InetSocketAddress source, List<InetSocketAddress> servers, boolean safeDns,
      SocketProtector protector, NetworkRouter router, ForegroundAppHandler platform,
      NetworkMonitor pathManager, DomainBlacklistManager blacklist, TrafficStatsRecorder stats,
      NetworkInfoProvider networkInfo, CacheManager uiHelper) {
    this.servers = servers;
    this.safeDns = safeDns;
    this.protector = protector;
    this.router = router;
    this.blacklist = blacklist;
    this.stats = stats;
  }

  /**
   * The servers set in the settings (primary and secondary IPv4 address, port 53) when explicit
   * or safe DNS is on; null otherwise or when none is set.
   */
  public static List<InetSocketAddress> getConfiguredServers(SettingsStore settings) {
    if (!settings.getBoolean(PreferenceKey.DNS_EXPLICIT)
        && !settings.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)) {
      return null;
    }
    List<InetSocketAddress> servers = new ArrayList<>();
    for (PreferenceKey key : new PreferenceKey[] {PreferenceKey.DNS_PRIMARY_DNS_IP,
        PreferenceKey.DNS_SECONDARY_DNS_IP}) {
      String ip = settings.getString(key);
      if (ip != null && !ip.trim().isEmpty()) {
        servers.add(new InetSocketAddress(ip.trim(), 53));
      }
    }
    return servers.isEmpty() ? null : servers;
  }

  @Override
  public void start() {
    LOGGER.debug("DNS forwarder started: servers={} safe={}", servers, safeDns);
    executor = Executors.newFixedThreadPool(4);
  }

  @Override
  public void close() {
    ExecutorService executor = this.executor;
    if (executor != null) {
      executor.shutdownNow();
    }
  }

  @Override
  public void receive(final InetSocketAddress from, final InetSocketAddress to, Ipv4Packet packet)
      throws IOException {
    final byte[] query = udpPayload(packet);
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          reply(to, from, answer(query));
        } catch (IOException e) {
          LOGGER.warn("DNS query failed: {}", e.toString());
        }
      }
    });
  }

  @Override
  public void send(Ipv4Packet packet) throws IOException {
    ByteBuffer buffer = packet.getBuffer();
    int udp = packet.getHeaderLength();
    InetSocketAddress from = new InetSocketAddress(packet.getSourceAddress(),
        buffer.getShort(udp) & 0xffff);
    InetSocketAddress to = new InetSocketAddress(packet.getDestinationAddress(),
        buffer.getShort(udp + 2) & 0xffff);
    Message query = new Message(udpPayload(packet));
    reply(to, from, response(query, Rcode.SERVFAIL).toWire());
  }

  @Override
  public void query(final String host, final boolean ipv6) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          Record question = Record.newRecord(Name.fromString(host, Name.root),
              ipv6 ? Type.AAAA : Type.A, DClass.IN);
          Message answer = new Message(forward(Message.newQuery(question).toWire()));
          LOGGER.debug("Lookup {}: {}", host, Rcode.string(answer.getRcode()));
        } catch (IOException e) {
          LOGGER.warn("Lookup of {} failed: {}", host, e.toString());
        }
      }
    });
  }

  @Override
  public void query(String name) {
    query(name, false);
  }

  private byte[] answer(byte[] query) throws IOException {
    Message message = new Message(query);
    Record question = message.getQuestion();
    if (question != null && blacklist != null && blacklist.isEnabled()
        && blacklist.checkBlacklisted(question.getName().toString(true), true)) {
      LOGGER.debug("Blocked domain: {}", question.getName());
      return response(message, Rcode.NXDOMAIN).toWire();
    }
    return forward(query);
  }

  /** Sends the query to each server in turn; the first answer with the query's id wins. */
  private byte[] forward(byte[] query) throws IOException {
    int id = ((query[0] & 0xff) << 8) | (query[1] & 0xff);
    IOException failure = new IOException("No DNS server");
    for (InetSocketAddress server : servers) {
      DatagramChannel channel = protector.createDatagramChannel(true);
      try {
        channel.connect(server);
        channel.write(ByteBuffer.wrap(query));
        stats.add("DNS.out", query.length);
        channel.socket().setSoTimeout(TIMEOUT_MS);
        byte[] buffer = new byte[65535];
        while (true) {
          DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
          channel.socket().receive(datagram);
          if (datagram.getLength() >= 2
              && (((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff)) == id) {
            stats.add("DNS.in", datagram.getLength());
            return Arrays.copyOf(buffer, datagram.getLength());
          }
        }
      } catch (IOException e) {
        LOGGER.warn("DNS server {} failed: {}", server, e.toString());
        failure = e;
      } finally {
        protector.close(channel);
      }
    }
    throw failure;
  }

  private static Message response(Message query, int rcode) {
    Message response = new Message(query.getHeader().getID());
    response.getHeader().setFlag(Flags.QR);
    response.getHeader().setFlag(Flags.RA);
    response.getHeader().setRcode(rcode);
    if (query.getQuestion() != null) {
      response.addRecord(query.getQuestion(), Section.QUESTION);
    }
    return response;
  }

  /** Writes the answer into the tunnel as a UDP packet from {@code from} to {@code to}. */
  private void reply(InetSocketAddress from, InetSocketAddress to, byte[] answer)
      throws IOException {
    UdpPacket header = new UdpPacket(from.getAddress(), to.getAddress());
    ByteBuffer payload = ByteBuffer.wrap(answer);
    header.build(from, to, payload, false);
    router.write(header, payload);
  }

  private static byte[] udpPayload(Ipv4Packet packet) {
    int offset = packet.getHeaderLength() + 8;
    int length = packet.getPayloadLength() - 8;
    return Arrays.copyOfRange(packet.getBuffer().array(), offset, offset + length);
  }
}
