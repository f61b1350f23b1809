package com.velledex.network.heartbeat;

import static org.junit.Assert.assertEquals;

import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.network.DnsForwarder;
import com.velledex.network.DnsForwarderTest;
import com.velledex.network.UdpReaderTest;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.proxyserver.NetworkServiceManager;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

public class DnsHeartbeatTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void periodicQueryGoesToTheResolverAndItsAnswerIsRead() throws Exception {
    UdpReaderTest.loadConfig(tmp);
    MoboConfigInstance.applyYaml(("global:\n  wifiBonding:\n    dnsHeartbeatConfig:\n"
        + "      dnsHeartbeatIntervalMS: 100\n      dnsHeartbeatQuery: heartbeat.test\n")
        .getBytes(StandardCharsets.UTF_8));
    DatagramSocket server = DnsForwarderTest.dnsServer();
    final InetSocketAddress resolver = (InetSocketAddress) server.getLocalSocketAddress();
    final InetSocketAddress client = new InetSocketAddress("10.0.0.2", 40001);
    BlockingQueue<Ipv4Packet> written = new LinkedBlockingQueue<>();
    final DnsForwarder forwarder = new DnsForwarder(client, Collections.singletonList(resolver),
        false, DnsForwarderTest.protector(), DnsForwarderTest.router(written), null, null, null,
        new TrafficStatsRecorder(), null, null);
    forwarder.start();
    NetworkServiceManager service = new NetworkServiceManager() {
      @Override
      public boolean isActive() {
        return true;
      }

      @Override
      public long getConnectTimestamp() {
        return System.currentTimeMillis() - 600000;
      }
    };

    DnsHeartbeat heartbeat =
        new DnsHeartbeat(service, DnsForwarderTest.router(written), null);
    heartbeat.start(ignored -> true, ignored -> resolver, ignored -> client, forwarder::receive);
    Ipv4Packet reply = written.poll(10, TimeUnit.SECONDS);
    heartbeat.stop();
    forwarder.close();
    server.close();

    Message answer = new Message(DnsForwarderTest.payload(reply));
    assertEquals("heartbeat.test.", answer.getQuestion().getName().toString());
    assertEquals("10.1.2.3",
        ((ARecord) answer.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());
  }
}
