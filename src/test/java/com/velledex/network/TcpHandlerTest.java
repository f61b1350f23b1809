package com.velledex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.connector.ConnectorConfig;
import com.velledex.connector.HandlerFactory;
import com.velledex.connector.SocketProtector;
import com.velledex.connector.TcpConnector;
import com.velledex.packet.ip.IpPacket;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.packet.ip.TcpPacketHeader;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.RawPacket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The app's side is played by packets handed in as PacketManager.dispatchTcp does. */
public class TcpHandlerTest {
  private static final int FIN = 1, SYN = 2, RST = 4, ACK = 16;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final BlockingQueue<TcpPacket> written = new LinkedBlockingQueue<>();
  private final InetAddress app = addr("10.0.0.2");
  private TcpConnector connector;
  private TcpHandler handler;
  private long seq = 1000;

  private static InetAddress addr(String a) {
    try {
      return InetAddress.getByName(a);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private void startHandler(int serverPort) throws Exception {
    UdpReaderTest.loadConfig(tmp);
    ForegroundAppHandler platform = UdpReaderTest.answering(ForegroundAppHandler.class,
        name -> name.equals("getConnectionType") ? ConnectionType.WIFI : null);
    NetworkRouter router = (NetworkRouter) java.lang.reflect.Proxy.newProxyInstance(
        NetworkRouter.class.getClassLoader(), new Class<?>[] {NetworkRouter.class},
        (proxy, method, args) -> {
          if (method.getName().equals("write")) {
            written.add(parse(((IpPacket) args[0]).getHeaderBuffer(), (ByteBuffer) args[1]));
            return 0L;
          }
          return null;
        });
    SocketProtector protector = new SocketProtector() {
      public boolean protectSocket(Socket socket) { return true; }
      public SocketChannel createChannel() throws IOException {
        SocketChannel channel = SocketChannel.open();
        channel.configureBlocking(false);
        return channel;
      }
      public DatagramChannel createDatagramChannel(boolean blocking) { return null; }
      public void close(Channel channel) {
        try {
          channel.close();
        } catch (IOException e) {
          // closing anyway
        }
      }
      public void close(DatagramChannel channel) { close((Channel) channel); }
    };
    connector = new TcpConnector(new ConnectorConfig("127.0.0.1", 0, new HandlerFactory() { }));
    connector.start(null, platform, protector);
    handler = new TcpHandler(1, platform, router, null, protector, null, null, connector);
    handler.open(app, 40000, InetAddress.getLoopbackAddress(), serverPort);
  }

  @After
  public void stop() {
    if (connector != null) {
      connector.shutdown();
    }
  }

  private static TcpPacket parse(ByteBuffer headers, ByteBuffer payload) {
    RawPacket raw = new RawPacket(0, 2048, null);
    raw.buffer.put(headers);
    if (payload != null) {
      raw.buffer.put(payload.duplicate());
    }
    raw.buffer.flip();
    Ipv4Packet ip = new Ipv4Packet(raw.buffer);
    return new TcpPacket(raw, ip.getHeaderLength(), ip.getPayloadLength());
  }

  /** Sends a segment from the app, as dispatchTcp hands it to the handler. */
  private void send(int flags, long ack, String data) {
    TcpPacketHeader header = new TcpPacketHeader(app, InetAddress.getLoopbackAddress());
    ByteBuffer payload = data == null ? null : ByteBuffer.wrap(data.getBytes(StandardCharsets.US_ASCII));
    header.build(handler.getLocalAddress(), handler.getRemoteAddress(), seq, ack, flags, 65535, payload);
    TcpPacket tcp = parse(header.getHeaderBuffer(), payload);
    handler.receivePacket(tcp, new Ipv4Packet(tcp.getPacket().buffer));
    if (!handler.isFinished() && !handler.isTimeWait() && handler.takeSelectorNeeded()) {
      connector.schedule(handler);
    }
    seq += (data == null ? 0 : data.length()) + ((flags & (SYN | FIN)) != 0 ? 1 : 0);
  }

  private TcpPacket next() throws InterruptedException {
    TcpPacket tcp = written.poll(5, TimeUnit.SECONDS);
    assertTrue("no packet written to the tunnel", tcp != null);
    return tcp;
  }

  private static String payload(TcpPacket tcp) {
    ByteBuffer b = tcp.getPacket().buffer;
    return new String(b.array(), tcp.getPayloadOffset(), tcp.getPayloadLength(), StandardCharsets.US_ASCII);
  }

  private static String read(InputStream in, int n) throws IOException {
    byte[] b = new byte[n];
    int got = 0;
    while (got < n) {
      got += in.read(b, got, n - got);
    }
    return new String(b, StandardCharsets.US_ASCII);
  }

  /** SYN, SYN-ACK, ACK; returns the handler's next sequence number. */
  private long handshake() throws InterruptedException {
    send(SYN, 0, null);
    TcpPacket synAck = next();
    assertTrue(synAck.hasFlag(SYN | ACK));
    assertEquals(seq, synAck.getAck());
    long remoteSeq = synAck.getSeq() + 1;
    send(ACK, remoteSeq, null);
    return remoteSeq;
  }

  @Test
  public void relaysBothWaysAndEachSideClosesTheOther() throws Exception {
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    startHandler(server.getLocalPort());
    long remoteSeq = handshake();
    Socket peer = server.accept();

    send(ACK, remoteSeq, "hello");
    assertEquals(seq, next().getAck());
    assertEquals("hello", read(peer.getInputStream(), 5));

    peer.getOutputStream().write("world!".getBytes(StandardCharsets.US_ASCII));
    TcpPacket data = next();
    assertEquals(remoteSeq, data.getSeq());
    assertEquals("world!", payload(data));
    remoteSeq += 6;
    send(ACK, remoteSeq, null);

    // the server closes first: FIN to the app, whose FIN then ends the server's stream
    peer.shutdownOutput();
    TcpPacket fin = next();
    assertTrue(fin.hasFlag(FIN));
    assertEquals(remoteSeq, fin.getSeq());
    send(FIN | ACK, remoteSeq + 1, null);
    assertEquals(seq, next().getAck());
    assertEquals(-1, peer.getInputStream().read());
    assertTrue(handler.isTimeWait());
    peer.close();

    // reused for a connection the app closes first
    handler.onCompleted();
    handler.open(app, 40001, InetAddress.getLoopbackAddress(), server.getLocalPort());
    remoteSeq = handshake();
    peer = server.accept();
    send(FIN | ACK, remoteSeq, null);
    assertEquals(seq, next().getAck());
    assertEquals(-1, peer.getInputStream().read());
    peer.close();
    fin = next();
    assertTrue(fin.hasFlag(FIN));
    send(ACK, fin.getSeq() + 1, null);
    assertTrue(handler.isFinished());
    server.close();
  }

  @Test
  public void serverDataWaitsForRoomInTheAppsWindow() throws Exception {
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    startHandler(server.getLocalPort());
    long remoteSeq = handshake();
    Socket peer = server.accept();
    byte[] data = new byte[100000];
    new Thread(() -> {
      try {
        peer.getOutputStream().write(data);
      } catch (IOException e) {
        // the test fails on the missing data
      }
    }).start();
    int received = 0;
    while (received < 65535) {
      received += next().getPayloadLength();
    }
    assertEquals(65535, received);
    assertNull(written.poll(300, TimeUnit.MILLISECONDS));
    send(ACK, remoteSeq + received, null);
    while (received < data.length) {
      received += next().getPayloadLength();
    }
    peer.close();
    server.close();
  }

  @Test
  public void refusedConnectionIsAnsweredWithRst() throws Exception {
    ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    int port = closed.getLocalPort();
    closed.close();
    startHandler(port);
    send(SYN, 0, null);
    TcpPacket rst = next();
    assertTrue(rst.hasFlag(RST));
    assertEquals(seq, rst.getAck());
    assertTrue(handler.isFinished());
  }
}
