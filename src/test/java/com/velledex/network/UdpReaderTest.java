package com.velledex.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.connector.ConnectorRegistry;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UdpReaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @SuppressWarnings("unchecked")
  public static <T> T answering(Class<T> type, java.util.function.Function<String, Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> answer.apply(method.getName()));
  }

  /** Loads the shipped config from a fresh bin folder, which it returns. */
  public static File loadConfig(TemporaryFolder tmp) throws Exception {
    File bin = tmp.newFolder("bin");
    AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
    AppDirectories.USER_DIR.setPathWithSeparator(tmp.newFolder("user").getPath() + File.separator);
    for (String name : new String[] {"mobo_config_base.yml", "mobo_config.yml"}) {
      Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath());
    }
    MoboConfigInstance.reset();
    MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
    MoboConfigInstance.get();
    return bin;
  }

  @Test
  public void datagramReachesTheServerAndTheAnswerComesBackAsUdpPacket() throws Exception {
    loadConfig(tmp);

    DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    Thread server = new Thread(() -> {
      try {
        byte[] buffer = new byte[512];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        echo.receive(packet);
        echo.send(packet);
      } catch (Exception e) {
        // The test fails on the missing answer.
      }
    });
    server.start();

    final SettingsStore settings = answering(SettingsStore.class, name -> 0L);
    final ConnectorRegistry registry = new ConnectorRegistry();
    ForegroundAppHandler platform = answering(ForegroundAppHandler.class,
        name -> name.equals("getSettings") ? settings
            : name.equals("getRegistry") ? registry : null);
    NetworkInfoProvider networks = answering(NetworkInfoProvider.class,
        name -> name.equals("getInfo") ? new NetworkInfoProvider.Info(0)
            : new ConnectionTypeInfo());
    BlockingQueue<Ipv4Packet> written = new LinkedBlockingQueue<>();
    InetSocketAddress app = new InetSocketAddress("10.0.0.2", 40000);
    InetSocketAddress peer = (InetSocketAddress) echo.getLocalSocketAddress();

    UdpReader reader = new UdpReader(2048, app, peer, DnsForwarderTest.protector(), 0,
        DnsForwarderTest.router(written), new TrafficStatsRecorder(), networks, platform);
    reader.start();
    byte[] data = "ping".getBytes(StandardCharsets.US_ASCII);
    reader.sendPacket(DnsForwarderTest.udp(app, peer, data));
    Ipv4Packet reply = written.poll(10, TimeUnit.SECONDS);
    reader.close();
    echo.close();
    // Closing ends the reader's send thread too.
    assertTrue(reader.executor.awaitTermination(5, TimeUnit.SECONDS));

    assertEquals(peer.getAddress(), reply.getSourceAddress());
    assertEquals(app.getAddress(), reply.getDestinationAddress());
    ByteBuffer buffer = reply.getBuffer();
    int udp = reply.getHeaderLength();
    assertEquals(peer.getPort(), buffer.getShort(udp) & 0xffff);
    assertEquals(app.getPort(), buffer.getShort(udp + 2) & 0xffff);
    assertEquals(8 + data.length, buffer.getShort(udp + 4) & 0xffff);
    assertArrayEquals(data, DnsForwarderTest.payload(reply));
    // A valid IPv4 header sums to 0xffff.
    int sum = 0;
    for (int i = 0; i < udp; i += 2) {
      sum += buffer.getShort(i) & 0xffff;
    }
    assertEquals(0xffff, (sum & 0xffff) + (sum >>> 16));
  }
}
