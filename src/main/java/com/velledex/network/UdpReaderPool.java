/*
 * Pools TCP handlers and UDP readers on top of PacketManager so they can be reused instead of
 * rebuilt. createHandler takes an idle handler first and builds a new one only when the queue is
 * empty, and closeHandler puts a closed handler back in that queue. createUdpReader likewise polls
 * idle readers and otherwise creates one through the factory and starts it. stop stops every idle
 * reader and empties both queues after the base class stops.
 */
package com.velledex.network;

import com.velledex.cache.CacheUsageStore;
import com.velledex.common.config.GlobalConfig;
import com.velledex.connector.ConnectionTracker;
import com.velledex.connector.SocketProtector;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.HandlerContext;
import com.velledex.connector.HandlerFactory;
import com.velledex.proxyserver.NetworkMonitor;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class UdpReaderPool extends PacketManager {
  /**
   * Counts handlers ever created, not live ones; each new handler takes the next value as its id,
   * and the pool-size logs report it.
   */
  private final AtomicInteger handlerCounter = new AtomicInteger();
  /**
   * Handlers returned by closeHandler, handed out again by createHandler before any new one is
   * built.
   */
  private final Queue<TcpHandler> idleHandlers;
  /**
   * Polled first by createUdpReader; stop stops and drops every reader still queued.
   */
  private final ConcurrentLinkedQueue<UdpTunnelReader> idleReaders = new ConcurrentLinkedQueue();
  private final SocketProtector channelManager;
  /** Creates the TCP/UDP connection pool. */
  public UdpReaderPool(
      final SocketProtector channelManager,
      final ForegroundAppHandler foregroundAppHandler,
      final NetworkRouter networkRouter,
      final HandlerFactory handlerFactory,
      final ConnectionTracker connectionTracker,
      final GlobalConfig globalConfig,
      final NetworkMonitor proxyCallbacks) {
    super(foregroundAppHandler, networkRouter, handlerFactory,
        connectionTracker, globalConfig, proxyCallbacks);
    this.idleHandlers = new LinkedBlockingDeque<>();
    this.channelManager = channelManager;
  }

  @Override
  public final void start() {
    super.start();
  }

  @Override
  public final void stop() {
    super.stop();
    // Idle readers are stopped explicitly, since clearing the queue would only drop the
    // references.
    for (UdpTunnelReader reader : idleReaders) {
      reader.stop();
    }
    idleReaders.clear();
    idleHandlers.clear();
  }

  @Override
  protected final TcpHandler createHandler(
      ForegroundAppHandler foregroundAppHandler,
      NetworkRouter addressResolver,
      HandlerFactory handlerFactory,
      HandlerContext handlerContext,
      CacheUsageStore cacheUsageStore) {
    TcpHandler tcpHandler = idleHandlers.poll();
    if (tcpHandler == null) {
      // Only new handlers advance the counter, so reuse does not change the reported created
      // count.
      int counter = handlerCounter.incrementAndGet();
      try {
        tcpHandler = new TcpHandler(counter, foregroundAppHandler,
            addressResolver, handlerFactory,
            channelManager, handlerContext,
            cacheUsageStore, connectionTracker);
      } catch (OutOfMemoryError e) {
        // On OutOfMemoryError, heap figures and pool sizes are logged, then an
        // IllegalStateException with no message is thrown in place of the error.
        Runtime runtime = Runtime.getRuntime();
        logger.error("OutOfMemory Error ***********");
        logger.error("VM max heap size: " + runtime.maxMemory());
        logger.error("VM current heap size: " + runtime.totalMemory());
        logger.error("Free memory: " + runtime.freeMemory());
        logger.error(
            "Used VM memory: " + (runtime.totalMemory() - runtime.freeMemory()));
        logger.error(String.format("TcpHandlers created:%d, tcpQ:%d",
            handlerCounter.intValue(), idleHandlers.size()));
        throw new IllegalStateException();
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Creating new " + tcpHandler);
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug("Reusing " + tcpHandler);
    }
    return tcpHandler;
  }

  @Override
  protected final void closeHandler(TcpHandler tcpHandler,
      Map<Integer, TcpHandler> tcpHandlerMap) {
    super.closeHandler(tcpHandler, tcpHandlerMap);
    // Keep the handler for reuse
    if (idleHandlers.contains(tcpHandler)) {
      logger.warn("Already recycled: " + tcpHandler);
    } else {
      idleHandlers.add(tcpHandler);
    }

    if (logger.isDebugEnabled()) {
      logger.debug(
          String.format("TcpHandlers created:%d, tcpQ:%d",
              handlerCounter.intValue(), idleHandlers.size()));
      logHandlerStates(tcpHandlerMap);
    }
  }

  @Override
  protected final UdpTunnelReader createUdpReader(
      InetSocketAddress addressFrom, InetSocketAddress addressDestination) {
    // A reused reader is returned as it is; only a newly created reader is started here.
    UdpTunnelReader reader = idleReaders.poll();
    if (reader == null) {
      reader = factory.createUDPReader(addressFrom, addressDestination);
      reader.start();
      logger.debug("Adding new UDPReader, port: {}", reader.getLocalPort());
    } else {
      logger.debug("Reusing UDPReader, port: {}", reader.getLocalPort());
    }
    return reader;
  }

  @Override
  protected final void freeUdpReader(UdpTunnelReader reader) {
    super.freeUdpReader(reader);
  }

  @Override
  public final int getIdleHandlerCount() {
    return idleHandlers.size();
  }
}
