/*
 * Relays UDP traffic between a tunnelled client and a remote server over one DatagramChannel bound
 * on a local port. Outbound packets come in through sendPacket or sendFromAddress and are copied
 * and queued on a single-thread executor. There sendToServer cuts the buffer down to the UDP
 * payload, sends it and records outbound stats. A reader thread started by start() creates the
 * channel, then loops receiving datagrams. Each one is either wrapped in a cached UDP/IP header
 * and written through the NetworkRouter or handed to a PacketListener, and inbound stats are
 * recorded. Senders wait on readyLock until that thread finishes setup, channel swaps happen under
 * channelLock, and stop() closes the channel so the loop ends.
 */
package com.velledex.network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.stats.traffic.model.WifiBonding;
import com.velledex.connector.AbstractConnector;
import com.velledex.connector.SocketProtector;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.PacketHeader;
import com.velledex.packet.ip.UdpPacket;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.socket.DatagramSocketWrapper;
import com.velledex.util.Checks;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/** Reads datagrams from a UDP channel and forwards them to the client. */
public final class UdpReader extends AbstractConnector implements UdpTunnelReader, Runnable {
  /**
   * Next port handed out by nextId; 0 means not yet seeded from configuration. It is shared by all
   * readers and guarded by the class lock.
   */
  private static int portCounter = 0;

  /**
   * Volatile so that swaps made by recreateChannel and stop are seen by both the reader thread and
   * the send thread. Each reads it into a local once, so a concurrent swap to null shows up as a
   * dropped packet.
   */
  protected volatile DatagramChannel udpChannel;
  /**
   * Cached reply headers, one per address family, created lazily by getHeader and used only while
   * holding headerLock.
   */
  protected UdpPacket ipv4Header;
  protected UdpPacket ipv6Header;
  /**
   * Filled by writeToChannel; created by the reader thread in run before readiness is signalled.
   */
  protected PacketHeader packetHeader;
  /**
   * Serializes sendToClient so a cached header is never reset and rebuilt by two threads at once.
   */
  private Object headerLock = new Object();
  PacketCounters counters = new PacketCounters();
  protected volatile boolean running = false;
  /**
   * Updated on each successful send and each receive-loop pass; exposed through getLastActivity.
   */
  protected long lastActivityMillis = System.currentTimeMillis();
  /**
   * Guards the swap of udpChannel in stop and recreateChannel, so a new channel is never installed
   * after stop has closed the old one.
   */
  protected Object channelLock = new Object();
  /**
   * Together with initialized, forms a one-shot gate. run sets the flag and notifies once setup
   * ends, whether it succeeded or not, and sendToServer waits here before its first send.
   */
  protected final Object readyLock = new Object();
  protected final AtomicBoolean initialized = new AtomicBoolean(false);
  /**
   * Set by markDnsRaceWon and consumed by the next stats record in either direction, which clears
   * it.
   */
  protected boolean dnsRaceWon = false;
  /** Number of consecutive bind failures. */
  protected AtomicInteger bindFailures = new AtomicInteger(0);
  /**
   * Totals of sent and received datagrams; their difference is the count of sends not yet matched
   * by a receive, which drives the backlog warning in sendToServer.
   */
  protected AtomicInteger sendCount = new AtomicInteger(0);
  protected AtomicInteger receiveCount = new AtomicInteger(0);
  protected final Logger logger;
  /**
   * Reused by the reader thread for every datagram. Its capacity is the constructor's bufferSize,
   * and DatagramChannel.receive silently discards any part of a datagram that does not fit.
   */
  protected ByteBuffer buffer;
  /**
   * Client address inside the tunnel, used as the destination of replies written back to the
   * client.
   */
  protected InetSocketAddress localAddressInside;
  /**
   * Starts as the wildcard address on the given port; switchInterface may narrow it to a specific
   * local interface address while keeping the port.
   */
  protected InetSocketAddress localAddressOutside;
  protected InetSocketAddress serverAddress;
  protected SocketProtector channelManager;
  protected final NetworkRouter addressResolver;
  /**
   * One worker thread, so queued sends run one at a time in submission order.
   */
  protected final ExecutorService executor;

  private final TrafficStatsRecorder statsRecorder;
  private final NetworkInfoProvider connectionTypeResolver;
  private final ForegroundAppHandler proxyServer;
  protected NetworkMonitor proxyCallbacks;
  protected ConnectionType connectionType;

  /**
   * Send/receive difference at which the last backlog warning fired; the next warning needs the
   * difference to exceed it by more than 10.
   */
  private int dnsDiffBaseline;
  private Thread readerThread;
  /**
   * When set, received payloads go to it instead of being wrapped and written to the client.
   */
  protected PacketListener packetHandler;

  /** Generates a unique local port number. */
  public static synchronized int nextId() {
    if (portCounter == 0 || portCounter > 65535) {
      portCounter = MoboConfigInstance.get().getGlobal().getUdpPort();
    }
    return portCounter++;
  }

  /**
   * Zero when no NetworkMonitor was supplied, which is the case with the shorter constructor.
   */
  private int getProxyId() {
    if (proxyCallbacks == null) {
      return 0;
    }
    return proxyCallbacks.getProxyId();
  }

  /** Creates a new UDP channel reader. */
  public UdpReader(final int bufferSize,
      final InetSocketAddress localAddressInside, final InetSocketAddress serverAddress,
      final SocketProtector channelManager, final int localPort,
      final NetworkRouter addressResolver, final TrafficStatsRecorder statsRecorder,
      final NetworkInfoProvider connectionTypeResolver, final ForegroundAppHandler proxyServer) {
    Checks.require(localAddressInside != null && serverAddress != null);
    this.logger = LoggerProvider.INSTANCE.getLogger(getClass().getSimpleName() + localPort);
    this.buffer = ByteBuffer.allocate(bufferSize);
    this.localAddressInside = localAddressInside;
    this.localAddressOutside = new InetSocketAddress(localPort);
    this.serverAddress = serverAddress;
    this.channelManager = channelManager;
    this.addressResolver = addressResolver;
    this.executor = Executors.newSingleThreadExecutor();
    this.statsRecorder = statsRecorder;
    this.connectionTypeResolver = connectionTypeResolver;
    this.proxyServer = proxyServer;
    proxyServer.getRegistry().register(this);
  }

  /** Creates a reader bound to the given connection type. */
  public UdpReader(final int bufferSize, final InetSocketAddress localAddressInside,
      final InetSocketAddress serverAddress, final SocketProtector channelManager,
      final int localPort, final NetworkRouter addressResolver,
      final TrafficStatsRecorder statsRecorder,
      final NetworkInfoProvider connectionTypeResolver,
      final ForegroundAppHandler proxyServer,
      final NetworkMonitor proxyCallbacks, final ConnectionType connectionType,
      PacketListener packetHandler) {
    // Adds the NetworkMonitor, which recreateChannel uses to bind the socket to the given
    // connection type, and an optional PacketListener. With a null connectionType, each stats
    // record looks up the current network's type instead.
    this(bufferSize, localAddressInside, serverAddress, channelManager, localPort, addressResolver,
        statsRecorder, connectionTypeResolver, proxyServer);
    Checks.require(proxyCallbacks != null);
    this.proxyCallbacks = proxyCallbacks;
    this.connectionType = connectionType;
    this.packetHandler = packetHandler;
    logger.warn("connectionType=" + this.connectionType
        + " serverAddress=" + this.serverAddress + " localAddressInside="
        + this.localAddressInside + " localAddressOutside=" + localAddressOutside);
  }

  /**
   * Idempotent under the object lock: a call while already running only returns the flag. running
   * is set before switchInterface, so when explicit local addresses are configured,
   * updateOutsideAddress rebuilds the channel at once; a failure there is only logged. The
   * returned flag can later be cleared by run if channel setup fails.
   */
  @Override
  public final synchronized boolean start() {
    if (!running) {
      logger.debug("Starting UDP reader: type={} port={}",
          connectionType, localAddressOutside.getPort());
      running = true;
      if (MoboConfigInstance.get().getGlobal().getVpn().isUdpUseExplicitLocalAddress()) {
        try {
          switchInterface(serverAddress);
        } catch (Exception e) {
          logger.error("Unable to validate the local outside address:"
              + " local={} server={} error={}", localAddressOutside, serverAddress,
              e.getMessage());
        }
      }

      // Name has the form UdpReader-type-port, with the type part left out when connectionType is
      // null.
      readerThread = new Thread(this, getClass().getSimpleName()
          + (connectionType == null ? "" : "-" + connectionType)
          + "-" + localAddressOutside.getPort());
      readerThread.start();
      logger.warn("Started UDP reader {}: id={} src={} dest={}",
          readerThread.getName(), readerThread.getId(), localAddressInside, serverAddress);
    }
    return running;
  }

  /**
   * Clearing running ends the receive loop at its next check. Closing the channel also wakes a
   * thread blocked in receive with a closed-channel error, which the loop counts before it exits.
   * serverAddress is cleared even when the reader was not running, so later sendPacket calls are
   * dropped in sendToServer.
   */
  @Override
  public final synchronized void stop() {
    if (running) {
      logger.warn("Stopping {} UDP reader {}: id={}",
          connectionType, readerThread.getName(),
          readerThread.getId());
      Checks.require(readerThread != null);
      running = false;

      synchronized (channelLock) {
        channelManager.close(udpChannel);
        udpChannel = null;
      }

      logger.warn("Stopped {} UDP reader {}: id={}",
          connectionType, readerThread.getName(),
          readerThread.getId());
      readerThread = null;
    }
    serverAddress = null;
  }

  /** Stops the reader for good and ends its send thread. */
  @Override
  public final void close() {
    // ExecutorService.shutdown lets already queued sends finish but rejects new ones, so a
    // sendAsync after close fails in submit with RejectedExecutionException.
    super.close();
    executor.shutdown();
  }

  @Override
  public final void sendPacket(Ipv4Packet packet) {
    // Uses the server address as it is at call time; once stop has cleared it, the packet is
    // dropped.
    sendAsync(localAddressOutside, serverAddress, packet);
  }

  /**
   * Like sendPacket but to any destination, still sent from localAddressOutside.
   */
  public final void sendFromAddress(InetSocketAddress addressDestination, Ipv4Packet packet) {
    sendAsync(localAddressOutside, addressDestination, packet);
  }

  /** Updates the local address used to send packets. */
  private void updateOutsideAddress(final InetAddress inetAddress) throws IOException {
    Checks.require(inetAddress != null);
    if (!inetAddress.equals(localAddressOutside)) {
      logger.warn("Updating outside local address: {}", inetAddress);
      localAddressOutside =
          new InetSocketAddress(inetAddress, localAddressOutside.getPort());
      boolean running = this.running;
      if (running) {
        recreateChannel(false);
      }
    }
  }

  /**
   * Changes the target of sendPacket and the address-family check in the receive loop; the channel
   * itself is left as is.
   */
  public final void updateServerAddress(final InetSocketAddress serverAddress) throws IOException {
    Checks.require(true);
    if (!serverAddress.equals(this.serverAddress)) {
      logger.warn("Updating server address: {}", serverAddress);
      this.serverAddress = serverAddress;
      boolean running = this.running;
    }
  }

  /**
   * Copies the packet's bytes up to its limit into a fresh buffer before queueing, so the caller
   * can reuse its buffer while the send waits. An IOException from the send is logged inside the
   * task.
   */
  private void sendAsync(final InetSocketAddress from, final InetSocketAddress to,
      final Ipv4Packet packetv4) {
    final Ipv4Packet copy;
    ByteBuffer dst = ByteBuffer.allocate(packetv4.getBuffer().limit());
    byte[] array = packetv4.getBuffer().array();
    dst.put(array, 0, packetv4.getBuffer().limit());
    copy = new Ipv4Packet(dst);
    executor.submit(new Runnable() {
      @Override
      public final void run() {
        try {
          sendToServer(from, to, copy);
        } catch (IOException e) {
          logger.error("Error sending payload", e);
        }
      }
    });
  }

  protected final void sendToServer(final InetSocketAddress addressFrom,
      final InetSocketAddress addressDestination, Ipv4Packet packetv4) throws IOException {
    // When called from a different thread, ensure that initialization is complete.
    if (!initialized.get()) {
      if (logger.isTraceEnabled()) {
        logger.trace("Waiting for reader thread initialization");
      }
      synchronized (readyLock) {
        try {
          if (!initialized.get()) {
            // Waits at most 10 seconds; on timeout or interrupt the method carries on and relies
            // on the running and channel checks below.
            readyLock.wait(10000);
          }
        } catch (InterruptedException e) {
          // Ignore
        }
      }
      logger.trace("Reader thread initialized");
    }

    // Drops the packet when the reader is stopped or there is no destination, for example after
    // stop cleared serverAddress.
    if (!running || addressDestination == null) {
      logger.debug("sendToServer before start");
      return;
    }
    if (addressDestination == null) {
      logger.debug("sendToServer after stop");
      return;
    }

    if (logger.isDebugEnabled() && addressDestination.getPort() != 53) {
      logger.debug("UDP {}/{} > {}, len={} from={}", localAddressInside, localAddressOutside,
          addressDestination, packetv4.getPayloadLength(), getLabel());
    }
    // Skip the 8-byte UDP header
    ByteBuffer buf = packetv4.getBuffer();
    ((Buffer) buf).position(packetv4.getHeaderLength() + 8);
    ((Buffer) buf).limit(buf.position() + packetv4.getPayloadLength() - 8);
    // The buffer now spans only the UDP payload. With a 20-byte IP header and a payload length of
    // 108, UDP header included, position is 28 and limit 128, so send writes 100 bytes.
    int port;
    port = addressDestination.getPort();
    // Read once, so a concurrent stop or recreateChannel cannot set it to null between the check
    // and the send.
    DatagramChannel udpChannel = this.udpChannel;
    if (udpChannel == null) {
      logger.warn("udpChannel null, dropping from {} to {}", addressFrom, addressDestination);
      return;
    }
    try {
      udpChannel.send(buf, addressDestination);
      lastActivityMillis = System.currentTimeMillis();
      // Outbound stats record the payload length minus the 8-byte UDP header and zero inbound
      // bytes. The connection type falls back to the current network's type when the reader was
      // built without one.
      long accessPointId = proxyServer.getSettings().getLong(PreferenceKey.NETWORK_ACCESS_POINT_ID);
      ConnectionType connectionType2 = connectionType;
      if (connectionType == null) {
        connectionType2 = connectionTypeResolver.getCurrentNetwork().connectionType;
      }
      String logLabel = getLogLabel(port);
      String clientPort = Integer.toString(port);
      String hostAddress = getHostAddressOf(addressDestination);
      long byteCount = packetv4.getPayloadLength() - 8;
      long inBoundBytes = 0L;
      String protocol = "UDP";
      int i = connectionTypeResolver.getInfo(connectionType2).flags;
      statsRecorder.record(logLabel, clientPort, hostAddress,
          byteCount, inBoundBytes, protocol, connectionType2, i, proxyServer.getForegroundApp(), accessPointId,
          getProxyId(), dnsRaceWon, getWifiBondingStatus());
      // Clear the dns flag
      this.dnsRaceWon = false;
      // Track how many sent packets are still waiting for a response
      String diffMessage = null;
      int diff;
      synchronized (this) {
        // Kept under the object lock so the difference and baseline change together. Example: with
        // baseline 0, a difference of 11 logs a warning and sets the baseline to 11; the next
        // warning needs 22; a difference of 0 resets the baseline to 0.
        diff = sendCount.incrementAndGet() - receiveCount.get();
        if (diff - dnsDiffBaseline > 10) {
          diffMessage = connectionType2.toString() + "DNS response diff: " + diff;
          dnsDiffBaseline = diff;
        } else if (diff == 0) {
          dnsDiffBaseline = 0;
        }
      }
      if (diffMessage == null) {
        logger.debug("DNS response diff: {}", diff);
        return;
      }
      logger.warn(diffMessage);
    } catch (SocketException error) {
      // On a socket error while running, the packet is passed to writeToChannel, and the router is
      // paused if it reports no valid local address.
      if (this.running) {
        writeToChannel(packetv4);
        if (!this.addressResolver.hasValidAddress()) {
          logger.warn("No valid ip address, pausing (error writing to server)", error);
          this.addressResolver.pause(false);
        }
      } else {
        logger.info("Reader not running, send failed");
      }
    } catch (Exception error) {
      // Any other failure is only logged, and the packet is lost.
      logger.error("Can't send udp", error);
    }
  }

  /**
   * Writes only IPv4 packets: packetHeader is filled from the packet, and both go to the router.
   * Other versions are ignored. packetHeader exists only once run has started.
   */
  @Override
  public final void writeToChannel(final Ipv4Packet packetv4) throws IOException {
    int version = packetv4.getVersion();
    if (version == 4) {
      packetHeader.fill(packetv4);
      addressResolver.write(packetHeader, packetv4.getBuffer());
    }
  }

  /**
   * Body of the reader thread: it builds packetHeader and the channel, signals readiness, then
   * receives datagrams until running is cleared.
   */
  @Override
  public final void run() {
    logger.debug("Reader thread started");
    try {
      InetAddress addressDestination;
      // With no inside address, the local host address is used for both ends of packetHeader.
      if (localAddressInside == null) {
        addressDestination = InetAddress.getLocalHost();
      } else {
        addressDestination = localAddressInside.getAddress();
      }

      packetHeader = new PacketHeader(addressDestination, addressDestination);
      initialize();
    } catch (UdpReaderException e) {
      logger.error("Can't start udpReader: " + e.getMessage());
      this.running = false;
    } catch (Exception e) {
      logger.error("Can't start udpReader", e);
    }
    // Signalled even after a failed setup, so waiting senders are released at once rather than
    // after their 10-second timeout.
    initialized.set(true);
    synchronized (readyLock) {
      readyLock.notifyAll();
    }

    logger.debug("Reader thread initialized");
    InetSocketAddress addressFrom = null;
    int sendFailures = 0;
    try {
      while (running) {
        // More than 20 consecutive failures trigger a channel rebuild. If that fails, the router
        // is asked to restart and the counter stays high, so the rebuild is tried again on the
        // next pass.
        if (sendFailures > 20) {
          logger.error("Too many consecutive send failures, recreating channel");
          try {
            recreateChannel(false);
            sendFailures = 0;
          } catch (IOException e) {
            logger.error("Unable to recreate channel!!!", e);
            this.addressResolver.restart("UDPChannelReader unable to recreate channel");
          }
        }
        ((Buffer) this.buffer).clear();
        try {
          DatagramChannel udpChannel = this.udpChannel;
          // With no channel the thread sleeps a second and addressFrom stays null, so the pass
          // ends in the failure branch below.
          if (udpChannel == null) {
            logger.error("udpChannel is null, pausing thread");
            Thread.sleep(1000);
          } else {
            addressFrom = (InetSocketAddress) udpChannel.receive(this.buffer);
          }

          if (logger.isDebugEnabled() && this.serverAddress.getPort() != 53) {
            logger.debug("UDP {}/{} < {} len={} from={}",
                localAddressInside, localAddressOutside, addressFrom,
                buffer.remaining(), getLabel());
          }
          lastActivityMillis = System.currentTimeMillis();

          // Flipping makes the received bytes the readable range: after a 100-byte datagram,
          // position is 0 and limit is 100.
          if (addressFrom != null && localAddressInside != null) {
            ((Buffer) this.buffer).flip();
            ByteBuffer payload = this.buffer;
            this.receiveCount.incrementAndGet();
            InetSocketAddress addressDestination;
            // If the reply's address family differs from the server address's family, the server
            // address is used as the source instead, so the client header is built with the
            // server's family.
            if (serverAddress == null || addressFrom == null ||
                serverAddress.getAddress().getClass().equals(
                    addressFrom.getAddress().getClass())) {
              addressDestination = addressFrom;
            } else {
              logger.warn("Address mismatch: response={}/{} serverAddress={}/{}, using serverAddress",
                  addressFrom.getAddress().getClass(), addressFrom.getAddress(),
                  serverAddress.getAddress().getClass(), serverAddress.getAddress());
              addressDestination = serverAddress;
            }
            if (packetHandler == null) {
              this.sendToClient(addressDestination, localAddressInside, payload);
            } else {
              packetHandler.onPacket(payload);
            }
            // Any delivered datagram resets the consecutive failure count.
            sendFailures = 0;
          } else {
            logger.warn("Cannot send to client, addressfrom={} localAddressInside={} bytes={}",
                addressFrom, localAddressInside, buffer.remaining());
            sendFailures++;
          }
          addressFrom = null;
        } catch (ClosedChannelException e) {
          try {
            // Also covers AsynchronousCloseException and its subclass ClosedByInterruptException,
            // raised when stop or recreateChannel closes the channel or interrupts the thread
            // during receive. The pause leaves time for a rebuild before the next pass.
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
            // Ignore
          }
          sendFailures++;
        } catch (IOException e2) {
          if (!(e2 instanceof AsynchronousCloseException)) {
            logger.warn(e2.getLocalizedMessage(), e2);
          }
          sendFailures++;
        } catch (InterruptedException e3) {
          // Comes from the one-second sleep taken when there is no channel, for example when
          // recreateChannel interrupts the thread.
          logger.warn(e3.getLocalizedMessage(), e3);
          sendFailures++;
        } catch (Throwable e4) {
          logger.error("Unexpected error", e4);
          sendFailures++;
        }
      }
    } finally {
      logger.warn("Exiting reader thread");
    }
  }

  /**
   * Wraps a received payload in a UDP/IP header from the remote peer, the first argument, to the
   * client's inside address, the second, writes it through the router, and then records inbound
   * stats. A null address drops the payload with an error log, and a BufferOverflowException from
   * build is rethrown as an IOException.
   */
  protected final void sendToClient(
      final InetSocketAddress addressDestination,
      final InetSocketAddress addressFrom, ByteBuffer payload)
      throws IOException {
    if (addressDestination != null && addressFrom != null) {
      synchronized (headerLock) {
        UdpPacket header = getHeader(addressDestination.getAddress(), addressFrom.getAddress());
        header.reset();
        header.prepare();
        try {
          header.build(addressDestination, addressFrom, payload, false);
        } catch (BufferOverflowException e) {
          throw new IOException("Error building packet: from=" + addressDestination.getAddress()
              + " to=" + addressFrom.getAddress() + " remaining=" + payload.remaining(), e);
        }
        logger.debug("UDP: bytes={} {} << {}", payload.position(), addressFrom, addressDestination);
        addressResolver.write(header, payload);
      }
      recordClientTraffic(addressDestination, payload);
      return;
    }
    logger.error("Invalid address, dropping: to={} from={}", addressFrom, addressDestination);
  }

  /**
   * Inbound stats for a reply: the buffer's limit is counted as received bytes, outbound is 0, and
   * the remote port picks the label. Afterwards the connection type is reported to the
   * NetworkMonitor, if there is one.
   */
  protected final void recordClientTraffic(InetSocketAddress addressDestination, ByteBuffer buf) {
    long accessPointId = this.proxyServer.getSettings().getLong(PreferenceKey.NETWORK_ACCESS_POINT_ID);
    ConnectionType connectionType2 = this.connectionType;
    if (connectionType2 == null) {
      connectionType2 = this.connectionTypeResolver.getCurrentNetwork().connectionType;
    }
    int localPort = addressDestination.getPort();
    String logLabel = getLogLabel(localPort);
    String clientPort = Integer.toString(localPort);
    String hostAddress = getHostAddressOf(addressDestination);
    long inBoundBytes = buf.limit();
    long byteCount = 0L;
    String protocol = "UDP";
    int i = this.connectionTypeResolver.getInfo(connectionType2).flags;
    this.statsRecorder.record(logLabel, clientPort, hostAddress,
        byteCount, inBoundBytes, protocol, connectionType2, i, this.proxyServer.getForegroundApp(),
        accessPointId, getProxyId(), this.dnsRaceWon, getWifiBondingStatus());
    // Clear the dns flag
    this.dnsRaceWon = false;
    if (proxyCallbacks != null) {
      proxyCallbacks.notifyConnectionChanged(connectionType2);
    }
  }

  private String getLogLabel(final int localPort) {
    String label = getLabel();
    if (label == null) {
      if (localPort != 53) {
        return "@UDP" + localPort;
      }
      return "@DNS";
    }
    return label;
  }

  /**
   * Picks the cached header by the destination's class, where anything other than Inet4Address
   * counts as IPv6, and creates it on first use with that call's addresses. Later calls return the
   * cached header whatever addresses are passed; sendToClient gives each packet's addresses to
   * build.
   */
  private UdpPacket getHeader(final InetAddress addressDestination,
      final InetAddress addressSource) {
    try {
      if (addressDestination instanceof Inet4Address) {
        if (this.ipv4Header == null) {
          if (logger.isTraceEnabled()) {
            logger.trace("Creating IPv4 header for from=" + addressDestination
                + " to=" + addressSource);
          }
          this.ipv4Header = new UdpPacket(addressDestination, addressSource);
        }
        return this.ipv4Header;
      }
      if (this.ipv6Header == null) {
        if (logger.isTraceEnabled()) {
          logger.trace("Creating IPv6 header for from=" + addressDestination
              + " to=" + addressSource);
        }
        this.ipv6Header = new UdpPacket(addressDestination, addressSource);
      }
      return this.ipv6Header;
    } catch (BufferOverflowException e) {
      logger.error("BufferOverflowException, from="
          + addressDestination + " to=" + addressSource, e);
      throw e;
    }
  }

  protected final void initialize() throws IOException {
    recreateChannel(false);
  }

  /** Recreates the channel and optionally interrupts the worker thread. */
  protected final void recreateChannel(final boolean interruptWorker) throws IOException {
    logger.warn("Recreating reader for {}", connectionType);
    int localPort = this.localAddressOutside.getPort();
    DatagramChannel oldUdpChannel;
    // Detached before closing, so concurrent senders see null and drop their packet instead of
    // writing to a closing channel.
    synchronized (this.channelLock) {
      oldUdpChannel = this.udpChannel;
      this.udpChannel = null;
    }
    if (oldUdpChannel != null) {
      this.channelManager.close(oldUdpChannel);
    }
    // With no valid local address, the reader is stopped and the router paused, leaving no
    // channel.
    if (!this.addressResolver.hasValidAddress()) {
      stop();
      logger.warn("No valid ip address, pausing (error recreating channel)");
      this.addressResolver.pause(false);
      return;
    }
    final DatagramChannel newUdpChannel = this.channelManager.createDatagramChannel(true);
    InetSocketAddress wildcardAddress = new InetSocketAddress(localPort);
    InetSocketAddress intendedAddress = wildcardAddress;
    try {
      // With a NetworkMonitor and a connection type, the socket is bound to that network and to
      // the outside address. Otherwise it binds to the wildcard address on the port.
      if (proxyCallbacks != null && connectionType != null) {
        intendedAddress = new InetSocketAddress(localAddressOutside.getAddress(),
            localAddressOutside.getPort());
        if (!proxyCallbacks.bindSocket(
            new DatagramSocketWrapper(newUdpChannel.socket()),
            connectionType, localAddressOutside.getPort())) {
          this.channelManager.close(newUdpChannel);
          throw new UdpReaderException("Unable to bind to " + connectionType);
        }
      }
      try {
        newUdpChannel.socket().bind(intendedAddress);
        this.bindFailures.set(0);
      } catch (Exception e) {
        // The first 20 consecutive bind failures rethrow, but the outer catch only logs, so the
        // unbound channel is still installed. From the 21st failure on, the wildcard address is
        // used instead.
        if (this.bindFailures.incrementAndGet() <= 20) {
          throw e;
        }
        logger.error("Too many consecutive bind failures, using wildcard address");
        newUdpChannel.socket().bind(wildcardAddress);
      }
      logger.warn("UDP: local={} remote={}", new Object[] {intendedAddress, this.serverAddress});
    } catch (UdpReaderException e) {
      throw e;
    } catch (Exception e2) {
      logger.error("Can't bind udp: " + intendedAddress, e2);
    }
    synchronized (this.channelLock) {
      // A stop that ran during the rebuild leaves running false, so the new channel is closed
      // rather than installed.
      if (this.running) {
        this.udpChannel = newUdpChannel;
      } else {
        this.channelManager.close(newUdpChannel);
      }
    }
    if (interruptWorker) {
      logger.warn("Interrupting worker with re-initialized channel");
      boolean running = this.running;
      // The interrupt wakes the reader thread from its sleep or a blocking receive, so it picks up
      // the new channel sooner.
      if (running && this.readerThread != null) {
        try {
          this.readerThread.interrupt();
        } catch (Exception e) {
          // Ignore
        }
      }
    }
  }

  /**
   * Raised when the socket cannot be bound to the requested connection type. recreateChannel
   * rethrows it, and run then clears running.
   */
  public static final class UdpReaderException extends IOException {
    public UdpReaderException(String message) {
      super(message);
    }
  }

  @Override
  public final int getLocalPort() {
    return this.localAddressOutside.getPort();
  }

  @Override
  public final long getLastActivity() {
    return this.lastActivityMillis;
  }

  /**
   * The flag is attached to the next stats record, outbound or inbound, and cleared there.
   */
  public final void markDnsRaceWon() {
    logger.trace("DT: DNS lookup race won by {}", connectionType);
    this.dnsRaceWon = true;
  }

  public static interface PacketListener {
    void onPacket(ByteBuffer payload) throws IOException;
  }

  public final ConnectionType getConnectionType() {
    return connectionType;
  }

  private WifiBonding.Status getWifiBondingStatus() {
    if (proxyCallbacks != null && proxyCallbacks.isBondingEnabled()) {
      return WifiBonding.Status.WIFI_BONDING_ENABLED;
    } else {
      return WifiBonding.Status.WIFI_BONDING_DISABLED;
    }
  }

  /**
   * An unresolved address has no InetAddress; the resulting NullPointerException is caught and an
   * empty host string is recorded.
   */
  private static String getHostAddressOf(InetSocketAddress socketAddress) {
    try {
      return socketAddress.getAddress().getHostAddress();
    } catch (NullPointerException err) {
      return "";
    }
  }

  /**
   * Moves the outside address to the server's address family, taking the local address the router
   * reports for this connection type. It throws AgentNotFoundException when no local address of
   * that family exists.
   */
  protected final void switchInterface(final InetSocketAddress serverAddress)
      throws AgentNotFoundException, IOException {
    // Switch outside channel to matching address family
    InetAddress serverSocketAddress = serverAddress.getAddress();
    // isInstance with the server address's concrete class: an Inet6Address server and an
    // Inet4Address outside address trigger the switch.
    if (!serverSocketAddress.getClass().isInstance(
        localAddressOutside.getAddress())) {
      boolean isIpv6 = serverSocketAddress instanceof Inet6Address;
      NetworkRouter.ValidAddress local =
          addressResolver.getValidAddress(isIpv6, connectionType);
      InetAddress localAddressOutside = null;
      if (isIpv6 && local.hasIpv6Address()) {
        localAddressOutside = local.ipv6Address;
      } else if (serverSocketAddress instanceof Inet4Address
          && local.ipv4Address instanceof Inet4Address) {
        localAddressOutside = local.ipv4Address;
      }
      if (localAddressOutside == null) {
        throw new AgentNotFoundException("No local interface with matching address family: "
            + "server=" + serverSocketAddress
            + " local4={}" + local.ipv4Address
            + " local6=" + local.ipv6Address);
      } else {
        logger.warn("Switch reader to other local i/f: {}", localAddressOutside);
        updateOutsideAddress(localAddressOutside);
      }
    }
  }

  @Override
  public final InetSocketAddress getServerAddress() {
    return this.serverAddress;
  }

  @Override
  public final InetSocketAddress getLocalAddressInside() {
    return this.localAddressInside;
  }

  @Override
  public final int getProtocol() {
    // 17 is the IP protocol number for UDP.
    return 17;
  }

  /**
   * Holds consecutive-failure and total-packet counts plus a timestamp; resetFailures clears only
   * the failure count.
   */
  public static final class PacketCounters {
    AtomicInteger consecutiveFailures = new AtomicInteger(0);
    AtomicInteger totalPackets = new AtomicInteger(0);
    long lastTimestamp = 0L;

    public final void resetFailures() {
      this.consecutiveFailures.set(0);
    }

    public final void countPacket() {
      this.totalPackets.incrementAndGet();
    }
  }
}
