package com.velledex.network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheUsageStore;
import com.velledex.connector.ChannelHandler;
import com.velledex.connector.ConnectionTracker;
import com.velledex.connector.HandlerFactory;
import com.velledex.connector.SocketProtector;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.packet.ip.TcpPacketHeader;
import com.velledex.proxyserver.ActivityStats;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.HandlerContext;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;

import org.slf4j.Logger;

/**
 * One TCP connection of an app, ended in user space: the app's side is played from the packets
 * the packet manager hands in (receivePacket) and the packets written back through the router;
 * the real side is a protected socket to the destination, run by a selector thread. An HTTP flow
 * (port 80) goes to the proxy instead: the real side is then a loopback connection whose other end
 * the handler factory's handler serves, run by the connection tracker. Payload is
 * relayed both ways in order with no retransmission (the tunnel does not lose packets), and a
 * fixed window on the app's side. Handlers are reused: open() starts a new connection.
 */
public final class TcpHandler implements ChannelHandler {
  private static final Logger logger = LoggerProvider.INSTANCE.getLogger(TcpHandler.class.getSimpleName());
  private static final int FIN = 1;
  private static final int SYN = 2;
  private static final int RST = 4;
  private static final int PSH = 8;
  private static final int ACK = 16;
  private static final int WINDOW = 65535;
  private static final int DEFAULT_MSS = 536;
  private static final int MAX_MSS = 1460;
  private static final int HTTP_PORT = 80;
  private static final long IDLE_TIMEOUT_MS = 60000L;
  private static final Random ISN = new Random();

  public enum State {
    LISTEN, SYN_RECEIVED, ESTABLISHED, FIN_WAIT_1, FIN_WAIT_2, CLOSE_WAIT, CLOSING, LAST_ACK,
    TIME_WAIT, CLOSED
  }

  private final int id;
  private final ForegroundAppHandler context;
  private final NetworkRouter router;
  private final SocketProtector protector;
  private final HandlerFactory handlerFactory;
  private final ConnectionTracker connectionTracker;

  volatile State state = State.CLOSED;
  /** The next sequence number sent to the app. */
  long seqNum;
  /** The next sequence number expected from the app. */
  long ackNum;
  volatile long lastActivity;

  private InetSocketAddress localAddress;
  private InetSocketAddress remoteAddress;
  private TcpPacketHeader header;
  private ConnectionType connectionType;
  private String statSource;
  private long initialAppSeq;
  private int mss;
  /** The highest ack and the window the app sent, bounding what is sent to it. */
  private long appAck;
  private int appWindow;
  private SocketChannel channel;
  private SelectionKey key;
  private boolean selectorNeeded;
  private boolean connected;
  private boolean serverEof;
  private boolean appFin;
  /** The window last advertised to the app. */
  private int lastWindow;
  /** Payload from the app not yet written to the socket. */
  private final ByteBuffer toServer = ByteBuffer.allocate(WINDOW);
  private final ByteBuffer fromServer = ByteBuffer.allocate(MAX_MSS);

  public TcpHandler(int id, ForegroundAppHandler context, NetworkRouter router,
      HandlerFactory handlerFactory, SocketProtector protector, HandlerContext handlerContext,
      CacheUsageStore cacheStore, ConnectionTracker connectionTracker) {
    this.id = id;
    this.context = context;
    this.router = router;
    this.protector = protector;
    this.handlerFactory = handlerFactory;
    this.connectionTracker = connectionTracker;
  }

  /** Starts a new connection from the app's {@code source} to {@code destination}. */
  public synchronized void open(InetAddress source, int sourcePort, InetAddress destination,
      int destinationPort) {
    closeChannel();
    localAddress = new InetSocketAddress(source, sourcePort);
    remoteAddress = new InetSocketAddress(destination, destinationPort);
    header = new TcpPacketHeader(destination, source);
    connectionType = context.getConnectionType();
    statSource = context.getForegroundApp();
    state = State.LISTEN;
    seqNum = 0L;
    ackNum = 0L;
    appAck = 0L;
    appWindow = 0;
    mss = DEFAULT_MSS;
    selectorNeeded = false;
    connected = false;
    serverEof = false;
    appFin = false;
    ((Buffer) toServer).clear();
    lastActivity = System.currentTimeMillis();
  }

  /** Takes one packet the app sent on this connection. */
  public synchronized void receivePacket(TcpPacket tcp, Ipv4Packet ip) {
    lastActivity = System.currentTimeMillis();
    if (logger.isTraceEnabled()) {
      logger.trace("Handler{} {} < {}", id, describeState(), formatPacket(tcp));
    }
    if (tcp.hasFlag(RST)) {
      closeConnection(false);
      return;
    }
    if (state == State.LISTEN) {
      if (tcp.hasFlag(SYN)) {
        connect(tcp);
      }
      return;
    }
    if (state == State.SYN_RECEIVED && !connected) {
      return;
    }
    if (tcp.hasFlag(ACK)) {
      takeAck(tcp.getAck(), ip.getBuffer().getShort(ip.getHeaderLength() + 14) & 0xffff);
    }
    if (state == State.ESTABLISHED || state == State.FIN_WAIT_1 || state == State.FIN_WAIT_2) {
      takeData(tcp);
    }
  }

  private void connect(TcpPacket tcp) {
    initialAppSeq = tcp.getSeq();
    ackNum = (tcp.getSeq() + 1L) & 0xffffffffL;
    seqNum = ISN.nextInt() & 0xffffffffL;
    appAck = seqNum;
    appWindow = WINDOW;
    if (tcp.getMss() > 0) {
      mss = Math.min(tcp.getMss(), MAX_MSS);
    }
    state = State.SYN_RECEIVED;
    try {
      channel = remoteAddress.getPort() == HTTP_PORT ? proxyChannel() : protector.createChannel();
      if (channel.isConnected() || channel.connect(remoteAddress)) {
        accept();
      }
      selectorNeeded = true;
    } catch (IOException e) {
      logger.warn("Handler{} connect to {} failed: {}", id, remoteAddress, e.toString());
      refuse();
    }
  }

  /**
   * One end of a loopback connection; the handler factory's handler of this flow serves the
   * other, or closes it when the factory serves none.
   */
  private SocketChannel proxyChannel() throws IOException {
    try (ServerSocketChannel server = ServerSocketChannel.open()) {
      server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
      SocketChannel own = SocketChannel.open(server.getLocalAddress());
      own.configureBlocking(false);
      SocketChannel proxySide = server.accept();
      ChannelHandler proxy = handlerFactory.createHandler(proxySide, localAddress, remoteAddress);
      if (proxy == null) {
        proxySide.close();
      } else {
        connectionTracker.schedule(proxy);
      }
      return own;
    }
  }

  /** The socket is connected: the app's SYN is answered. */
  private void accept() {
    connected = true;
    send(SYN | ACK, window(), null);
    seqNum = (seqNum + 1L) & 0xffffffffL;
  }

  private void refuse() {
    send(RST | ACK, 0, null);
    closeConnection(false);
  }

  private void takeAck(long ack, int window) {
    if (state == State.SYN_RECEIVED && ack == seqNum) {
      state = State.ESTABLISHED;
    } else if (state == State.FIN_WAIT_1 && ack == seqNum) {
      state = State.FIN_WAIT_2;
    } else if (state == State.CLOSING && ack == seqNum) {
      state = State.TIME_WAIT;
    } else if (state == State.LAST_ACK && ack == seqNum) {
      closeConnection(false);
      return;
    }
    boolean blocked = sendable() <= 0;
    appAck = ack;
    appWindow = window;
    if (blocked && sendable() > 0) {
      wakeup();
    }
  }

  private void takeData(TcpPacket tcp) {
    int length = tcp.getPayloadLength();
    boolean fin = tcp.hasFlag(FIN);
    if (length == 0 && !fin) {
      return;
    }
    if (tcp.getSeq() != ackNum || length > toServer.remaining()) {
      // out of order, a resend, or no room: the app sends it again
      ackNow();
      return;
    }
    if (length > 0) {
      ByteBuffer data = tcp.getPacket().buffer.duplicate();
      ((Buffer) data).limit(tcp.getPayloadOffset() + length).position(tcp.getPayloadOffset());
      toServer.put(data);
      ackNum = (ackNum + length) & 0xffffffffL;
      flushWrite();
    }
    if (fin) {
      ackNum = (ackNum + 1L) & 0xffffffffL;
      appFin = true;
      flushWrite();
      if (state == State.CLOSED) {
        return;
      }
      if (state == State.ESTABLISHED) {
        state = State.CLOSE_WAIT;
      } else if (state == State.FIN_WAIT_1) {
        state = State.CLOSING;
      } else {
        state = State.TIME_WAIT;
      }
    }
    if (state == State.CLOSED) {
      return;
    }
    ackNow();
    wakeup();
  }

  /** How much more the app's window takes now. */
  private int sendable() {
    return appWindow - (int) ((seqNum - appAck) & 0xffffffffL);
  }

  private void send(int flags, int window, ByteBuffer payload) {
    try {
      header.build(remoteAddress, localAddress, seqNum, ackNum, flags, window, payload);
      lastWindow = window;
      router.write(header, payload);
    } catch (IOException e) {
      logger.warn("Handler{} write failed: {}", id, e.toString());
    }
  }

  public synchronized void sendAck(TcpPacket tcp) {
    send(ACK, window(), null);
  }

  public synchronized void ackNow() {
    send(ACK, window(), null);
  }

  private int window() {
    return Math.min(toServer.remaining(), WINDOW);
  }

  public synchronized void sendRst(boolean blocking) {
    if (state != State.CLOSED && state != State.LISTEN) {
      send(RST | ACK, 0, null);
    }
  }

  public synchronized void closeConnection(boolean blocking) {
    state = State.CLOSED;
    closeChannel();
  }

  private void closeChannel() {
    if (key != null) {
      key.attach(null);
      key.cancel();
      key = null;
    }
    if (channel != null) {
      protector.close(channel);
      channel = null;
    }
  }

  /** Lets the selector thread see new interest (room in the app's window, data to write). */
  private void wakeup() {
    if (key != null && key.isValid()) {
      key.interestOps(interest());
      key.selector().wakeup();
    }
  }

  private int interest() {
    if (!connected) {
      return SelectionKey.OP_CONNECT;
    }
    int ops = 0;
    if (!serverEof && sendable() > 0) {
      ops |= SelectionKey.OP_READ;
    }
    if (toServer.position() > 0) {
      ops |= SelectionKey.OP_WRITE;
    }
    return ops;
  }

  /** The packet manager's cue to schedule this handler with a selector thread, once. */
  public synchronized boolean takeSelectorNeeded() {
    boolean needed = selectorNeeded;
    selectorNeeded = false;
    return needed;
  }

  @Override
  public synchronized void start(Context context) throws IOException {
    if (channel == null) {
      return;
    }
    key = channel.register(context.selector, interest(), this);
  }

  @Override
  public synchronized boolean handleKey(SelectionKey selected) {
    if (selected != key || channel == null) {
      return state == State.CLOSED;
    }
    try {
      if (!connected && selected.isConnectable()) {
        channel.finishConnect();
        accept();
      }
      if (connected && selected.isReadable()) {
        readServer();
      }
      if (selected.isValid() && selected.isWritable()) {
        flushWrite();
      }
    } catch (IOException e) {
      logger.info("Handler{} {}: {}", id, connected ? "socket failed" : "refused", e.toString());
      if (connected) {
        send(RST | ACK, 0, null);
        closeConnection(false);
      } else {
        refuse();
      }
    }
    return state == State.CLOSED;
  }

  private void readServer() throws IOException {
    while (sendable() > 0 && !serverEof) {
      ((Buffer) fromServer).clear();
      ((Buffer) fromServer).limit(Math.min(mss, sendable()));
      int n = channel.read(fromServer);
      if (n == 0) {
        return;
      }
      if (n < 0) {
        serverEof = true;
        send(FIN | ACK, window(), null);
        seqNum = (seqNum + 1L) & 0xffffffffL;
        state = state == State.CLOSE_WAIT ? State.LAST_ACK : State.FIN_WAIT_1;
        return;
      }
      ((Buffer) fromServer).flip();
      send(PSH | ACK, window(), fromServer);
      seqNum = (seqNum + n) & 0xffffffffL;
      lastActivity = System.currentTimeMillis();
    }
  }

  @Override
  public synchronized void register(Selector selector) {
    if (key != null && key.isValid()) {
      key.interestOps(interest());
    }
  }

  @Override
  public synchronized boolean hasPendingWrite() {
    return channel != null && connected && toServer.position() > 0;
  }

  @Override
  public synchronized void flushWrite() {
    if (channel == null || !connected) {
      return;
    }
    try {
      ((Buffer) toServer).flip();
      channel.write(toServer);
      toServer.compact();
      if (lastWindow < WINDOW / 2 && window() >= WINDOW / 2 && state != State.CLOSED) {
        // the app may be waiting for room it was told was not there
        ackNow();
      }
      if (appFin && toServer.position() == 0) {
        channel.shutdownOutput();
      }
    } catch (IOException e) {
      logger.info("Handler{} write to {} failed: {}", id, remoteAddress, e.toString());
      ((Buffer) toServer).clear();
      send(RST | ACK, 0, null);
      closeConnection(false);
    }
  }

  @Override
  public boolean needsReschedule() {
    return false;
  }

  @Override
  public boolean isCached() {
    return false;
  }

  @Override
  public boolean isExempt() {
    return false;
  }

  @Override
  public Long timeoutOverride() {
    return null;
  }

  @Override
  public boolean isTimedOut() {
    return elapsedMs() > IDLE_TIMEOUT_MS;
  }

  @Override
  public synchronized void onTimeout() {
    sendRst(false);
    closeConnection(false);
  }

  @Override
  public boolean shouldClose() {
    return state == State.CLOSED;
  }

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public boolean isRecyclable() {
    return true;
  }

  @Override
  public synchronized void close() {
    closeChannel();
  }

  @Override
  public void release() {
  }

  /** Called when the packet manager drops the handler; it may then be opened again. */
  public synchronized void onCompleted() {
    closeConnection(false);
  }

  public int getId() {
    return id;
  }

  public String getStatSource() {
    return statSource;
  }

  public long elapsedMs() {
    return System.currentTimeMillis() - lastActivity;
  }

  /** Always 0: the handler relays, it never serves from the cache. */
  public int getMode() {
    return 0;
  }

  public synchronized boolean isFinished() {
    return state == State.CLOSED;
  }

  public synchronized boolean isTimeWait() {
    return state == State.TIME_WAIT;
  }

  public int getIpVersion() {
    return localAddress.getAddress().getAddress().length == 4 ? 4 : 6;
  }

  public InetSocketAddress getLocalAddress() {
    return localAddress;
  }

  public InetSocketAddress getRemoteAddress() {
    return remoteAddress;
  }

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public ActivityStats getActivityStats() {
    return context.getActivityStats();
  }

  public String describeState() {
    return state + " seq=" + seqNum + " ack=" + ((ackNum - initialAppSeq) & 0xffffffffL);
  }

  public String formatPacket(TcpPacket tcp) {
    return tcp.formatRelative(initialAppSeq);
  }

  @Override
  public String toString() {
    return "TcpHandler" + id + " " + localAddress + " > " + remoteAddress + " " + state;
  }
}
