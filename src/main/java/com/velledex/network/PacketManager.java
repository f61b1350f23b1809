/*
 * Takes raw IP packets from the tunnel and passes each one to a worker for its connection. TCP
 * packets go through handleTcp, which takes handlersLock; it then closes expired TIME_WAIT
 * handlers, releases held SYNs and may hold back a new SYN, and dispatchTcp finds, replaces or
 * creates the handler for the app-side port. UDP packets to port 53 or 5353 go to one DNS reader,
 * created on first use and guarded by this object's monitor. Other UDP packets pass a block check
 * and reach one reader per source and destination pair, and idle readers are closed about once a
 * minute. onConnectionChanged and onPrimaryChange reset handlers through filterAndReset; start
 * must run before dispatchTcp replies to orphan packets through the shared handler.
 */
package com.velledex.network;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheUsageStore;
import com.velledex.common.config.GlobalConfig;
import com.velledex.connector.ConnectionTracker;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.TcpPacket;
import com.velledex.proxyserver.ActivityStats;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.HandlerContext;
import com.velledex.connector.HandlerFactory;
import com.velledex.proxyserver.NetworkMonitor;
import com.velledex.proxyserver.RawPacket;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.Scheduler;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Routes packets read from the tunnel. TCP goes to one handler per app-side source port, kept in a
 * map per IP version. UDP goes to one reader per source and destination address, and DNS goes to a
 * single shared reader. Subclasses supply the TCP handler type through createHandler.
 */
public abstract class PacketManager implements NetworkMonitor.NetworkListener, Runnable {
	protected static final Logger logger = LoggerProvider.INSTANCE.getLogger(PacketManager.class.getSimpleName());

	/**
	 * Created by handleDns on the first DNS packet and cleared by closeDnsReader; except for
	 * handleDns's unlocked first read, every access holds this object's monitor.
	 */
	protected DnsReader dnsReader;
	/**
	 * Shared handler made by start and kept in no map; dispatchTcp reopens it for each orphaned
	 * packet to reply with an ACK or a RST.
	 */
	protected TcpHandler handler;
	/**
	 * Live TCP handlers keyed by app-side source port, one map per IP version; most reads and
	 * writes happen under handlersLock.
	 */
	protected final Map<Integer, TcpHandler> ipv4Handlers = new HashMap<>();
	protected final Map<Integer, TcpHandler> ipv6Handlers = new HashMap<>();
	/**
	 * Handlers in TIME_WAIT, or acked while there was no connection type; cleanupTimeWait closes
	 * them once they report TIME_WAIT and have been idle over 5000 ms. Guarded by its own monitor.
	 */
	protected final List<TcpHandler> timeWaitHandlers = new ArrayList<>();
	protected final Object handlersLock = new Object();
	/**
	 * Keyed by source and destination, so each app socket gets the answers to its own datagrams,
	 * guarded by its own monitor, and capped at 50 entries in handleUdp.
	 */
	protected final Map<List<InetSocketAddress>, UdpTunnelReader> udpReaders = new HashMap<>();
	/**
	 * Wall-clock milliseconds of the last TCP packet, set by markActivity; atomic so other threads
	 * read it without a lock.
	 */
	protected AtomicLong lastActivity = new AtomicLong();
	/**
	 * Serializes onPrimaryChange and run over pendingReset, resetType and primaryChangeTime.
	 */
	private final Object resetLock = new Object();

	/**
	 * A SYN held back by deferPacket, together with the time after which resumeDeferredPackets
	 * dispatches it whatever the handler count.
	 */
	static final class DeferredPacket {
		final Ipv4Packet packet;
		final TcpPacket header;
		final long deadlineMs;

		public DeferredPacket(final Ipv4Packet packet, TcpPacket header, long deadline) {
			this.packet = packet;
			this.header = header;
			this.deadlineMs = deadline;
		}
	}

	/**
	 * Held SYNs in arrival order; resumeDeferredPackets only inspects the head, so it stops at the
	 * first entry that is not yet due, and a replacement keeps its predecessor's slot and
	 * deadline.
	 */
	private final LinkedList<DeferredPacket> deferredPackets = new LinkedList<>();
	/**
	 * Index of deferredPackets by source port, so a resent SYN finds and replaces its queued copy;
	 * both structures are always changed together, under handlersLock.
	 */
	private final Map<Integer, DeferredPacket> deferredByPort = new HashMap<>();
	/**
	 * Start of the current UDP cleanup window; it begins at 0, so the first processPacket call
	 * runs a cleanup pass.
	 */
	protected long lastCleanupTime;
	protected final ForegroundAppHandler context;
	protected final NetworkRouter factory;
	protected final HandlerFactory handlerFactory;
	protected final ConnectionTracker connectionTracker;
	protected final HandlerContext handlerContext;
	protected final CacheUsageStore config;
	protected final GlobalConfig globalConfig;
	protected final GlobalConfig.VpnConfig.DeferredPacketConfig deferredConfig;

	private NetworkMonitor networkMonitor;

	/**
	 * Registers this object as a network listener before the constructor returns, so callbacks can
	 * arrive before start has created the shared handler.
	 */
	public PacketManager(final ForegroundAppHandler context, final NetworkRouter factory,
			final HandlerFactory handlerFactory,
			final ConnectionTracker connectionTracker, final GlobalConfig globalConfig,
			final NetworkMonitor networkMonitor) {
		this.context = context;
		this.factory = factory;
		this.handlerFactory = handlerFactory;
		this.connectionTracker = connectionTracker;
		this.handlerContext = null;
		this.config = context.getCacheStore();
		this.globalConfig = globalConfig;
		this.deferredConfig = globalConfig.getVpn().getDeferredPacketConfig();
		this.networkMonitor = networkMonitor;
		networkMonitor.addListener(this);
	}

	/**
	 * Returns the smallest elapsedMs over all TCP handlers of both IP versions and logs the source
	 * it belongs to. Throws AgentNotFoundException when both maps are empty. Example: handlers at
	 * 300, 120 and 900 ms give 120.
	 */
	public final long getIdleMillis() throws AgentNotFoundException {
		String bestId = null;
		Long bestValue = null;
		synchronized (handlersLock) {
			for (final TcpHandler h : ipv4Handlers.values()) {
				if (logger.isTraceEnabled()) {
					logger.trace("Handler{} source={} idle={}", h.getId(), h.getStatSource(), h.elapsedMs());
				}
				if (isMoreRecent(bestValue, h)) {
					bestValue = h.elapsedMs();
					bestId = h.getStatSource();
				}
			}
			for (final TcpHandler h : ipv6Handlers.values()) {
				if (logger.isTraceEnabled()) {
					logger.trace("Handler{} source={} idle={}", h.getId(), h.getStatSource(), h.elapsedMs());
				}
				if (isMoreRecent(bestValue, h)) {
					bestValue = h.elapsedMs();
					bestId = h.getStatSource();
				}
			}
		}
		logger.warn("Network idle MS: " + bestValue + " most recent app: " + bestId);
		if (bestValue == null) {
			throw new AgentNotFoundException("No pending connections");
		}
		return bestValue;
	}

	/**
	 * True for the first handler seen (null best) or for a strictly smaller elapsedMs, so on a tie
	 * the handler met earlier is kept.
	 */
	private static boolean isMoreRecent(final Long bestValue, final TcpHandler h) {
		return bestValue == null || h.elapsedMs() < bestValue;
	}

	/**
	 * Sends RST to and closes every TCP handler, then empties both maps, all under handlersLock so
	 * no dispatch sees a half-cleared map. stop clears timeWaitHandlers itself afterwards.
	 */
	public final void resetHandlers(final boolean block) {
		logger.warn("Reset handlers: blocking={}", block);
		synchronized (handlersLock) {
			for (final TcpHandler h : ipv4Handlers.values()) {
				logger.debug("Reset ipv4handler={}", h.getId());
				h.sendRst(block);
				h.closeConnection(block);
			}
			ipv4Handlers.clear();

			for (final TcpHandler h : ipv6Handlers.values()) {
				logger.debug("Reset ipv6handler={}", h.getId());
				h.sendRst(block);
				h.closeConnection(block);
			}
			ipv6Handlers.clear();
		}
		logger.warn("Handlers reset");
	}

	/**
	 * Creates the shared handler used for orphan replies; call it before packets arrive.
	 */
	public void start() {
		logger.info("Starting");
		this.handler = createHandler(this.context, this.factory, this.handlerFactory, this.handlerContext,
				this.config);
	}

	/**
	 * Called by start once, and by dispatchTcp once for each new connection.
	 */
	protected abstract TcpHandler createHandler(ForegroundAppHandler context, NetworkRouter factory,
			HandlerFactory handlerFactory, HandlerContext handlerContext, CacheUsageStore cacheUsageStore);

	/**
	 * Closes the DNS reader and, if it also listens for network events, unregisters it; it then
	 * clears the field so the next DNS packet creates a fresh reader.
	 */
	private void closeDnsReader() {
		synchronized (this) {
			if (this.dnsReader != null) {
				this.dnsReader.close();
				if (this.dnsReader instanceof NetworkMonitor.NetworkListener) {
					this.networkMonitor.removeListener((NetworkMonitor.NetworkListener) this.dnsReader);
				}
				this.dnsReader = null;
			}
		}
	}

	/**
	 * Tears down in order: the DNS reader, every UDP reader, then TCP handlers with a non-blocking
	 * reset, and last the TIME_WAIT list.
	 */
	public void stop() {
		logger.warn("Stopping");
		closeDnsReader();
		synchronized (this.udpReaders) {
			for (final UdpTunnelReader r : this.udpReaders.values()) {
				r.close();
			}
			this.udpReaders.clear();
		}

		resetHandlers(false);
		synchronized (this.timeWaitHandlers) {
			this.timeWaitHandlers.clear();
		}
		logger.warn("Stopped");
	}

	/**
	 * Parses the buffer as an IP packet and switches on the protocol number: 6 TCP, 17 UDP, while
	 * 1 and 58 are only logged. Any exception is logged and swallowed, unless the
	 * THROW_RUNTIME_EXCEPTION setting is on and it is a RuntimeException. The UDP cleanup check at
	 * the end runs after every packet that does not throw out.
	 */
	public final void processPacket(final RawPacket rawPacket) {
		try {
			final Ipv4Packet ipPacket = new Ipv4Packet(rawPacket.buffer);
			final int protocol = ipPacket.getProtocol();
			switch (protocol) {
			case 1: // ICMP
				logger.warn("Received ICMP");
				break;
			case 58: // ICMPv6
				logger.warn("Received ICMP IPv6");
				break;
			case 6: // TCP
				// The TCP view wraps the same raw packet and starts after the IP header.
				handleTcp(ipPacket, new TcpPacket(rawPacket, ipPacket.getHeaderLength(), ipPacket.getPayloadLength()));
				break;
			case 17: { // UDP
				final ByteBuffer b = rawPacket.buffer;
				this.factory.capture(ipPacket, b);
				// With no connection type every UDP packet goes to the DNS reader's send path, or
				// is dropped if no reader exists yet.
				if (this.context.getConnectionType() == null) {
					try {
						sendToDns(ipPacket);
					} catch (final IOException ex) {
						logger.error("PacketManager.sendUnreachable", ex);
					}
				} else {
					final int offset = ipPacket.getHeaderLength();
					// The UDP header follows the IP header: source port at offset 0, destination
					// at 2, read as big-endian shorts and masked with 0xffff into 0..65535.
					// Example: bytes 0x00 0x35 give 53; bytes 0xC3 0x50 read as a negative short
					// and mask to 50000.
					final short destPortRaw = b.getShort(offset + 2);
					try {
						final int destPort = destPortRaw & 0xffff;
						final int sourcePort = b.getShort(offset + 0) & 0xffff;
						final InetSocketAddress src = new InetSocketAddress(ipPacket.getSourceAddress(), sourcePort);
						final InetSocketAddress dst = new InetSocketAddress(ipPacket.getDestinationAddress(), destPort);

						// Ports 53 and 5353 skip the block check and the per-flow readers and
						// share the single DNS reader.
						if (destPort == 53 || destPort == 5353) {
							handleDns(ipPacket, src, dst);
						} else {
							this.context.recordUdpFlow(ipPacket.getProtocol(), src, dst);
							// The placeholder name only appears in the log when identify throws,
							// in which case the block check falls back to the port-only rule.
							String[] pair = new String[] { "UNKNOWN" };
							boolean blocked;
							try {
								pair = this.context.getActivityStats().identify(ipPacket.getProtocol(), src, dst);
								blocked = this.globalConfig.getUdpBlockConfig().isBlocked(pair[0], destPort);
							} catch (final AgentNotFoundException e) {
								blocked = this.globalConfig.getUdpBlockConfig().isBlocked(destPort);
							}
							if (blocked) {
								logger.debug("Dropping UDP: port={} source={}", destPort, pair);
							} else {
								handleUdp(ipPacket, src, dst);
							}
						}
					} catch (final IOException ex) {
						logger.error("PacketManager.parse", ex);
					}
				}
				break;
			}
			default:
				logger.warn("Unknown protocol: {} packet={}", protocol, ipPacket.describe());
				break;
			}
		} catch (final Exception ex) {
			logger.error("Error ", ex);
			if (this.context.getSettings().isEnabled(PreferenceKey.THROW_RUNTIME_EXCEPTION)
					&& ex instanceof RuntimeException) {
				logger.error("Allowing runtime exception to be thrown", ex);
				throw (RuntimeException) ex;
			}
		}
		cleanupUdpReaders();
	}

	/**
	 * Marks activity and captures the packet before taking handlersLock, so every TCP packet
	 * counts as activity even when it is later deferred or dropped. The IP version picks the
	 * handler map.
	 */
	private void handleTcp(final Ipv4Packet ip, final TcpPacket tcp) {
		markActivity();
		this.factory.capture(ip, tcp);

		synchronized (this.handlersLock) {
			final int ipVersion = ip.getVersion();
			switch (ipVersion) {
			case 4:
				dispatchDeferred(ip, tcp, this.ipv4Handlers);
				break;
			case 6:
				dispatchDeferred(ip, tcp, this.ipv6Handlers);
				break;
			default:
				logger.warn("Unknown ip version" + ip);
				break;
			}
		}
	}

	public final void markActivity() {
		this.lastActivity.set(System.currentTimeMillis());
	}

	public final long getLastActivity() {
		return this.lastActivity.get();
	}

	/**
	 * Closes only the DNS reader; TCP handlers and UDP readers are not touched.
	 */
	public final void shutdownWithMessage(final String msg) {
		logger.warn(msg);
		closeDnsReader();
	}

	/**
	 * Double-checked creation: the unlocked read is the fast path, and the re-check under this
	 * object's monitor keeps two threads from starting two readers. The reader is built from the
	 * first DNS flow's addresses, then receives every later DNS packet with that packet's own
	 * source and destination.
	 */
	private void handleDns(final Ipv4Packet ip, final InetSocketAddress src, final InetSocketAddress dst)
			throws IOException {
		DnsReader r = this.dnsReader;
		if (r == null) {
			synchronized (this) {
				if (this.dnsReader == null) {
					this.dnsReader = this.factory.createDNSReader(src, dst);
					this.dnsReader.start();
					logger.warn("Starting dns reader");
				}
				r = this.dnsReader;
			}
		}
		// Called outside the monitor on the local copy, so it still uses the reader read above
		// even if closeDnsReader clears the field meanwhile.
		r.receive(src, dst, ip);
	}

	/**
	 * Looks up or creates the reader for this exact source and destination pair. Arrays.asList
	 * gives a list key whose equality and hash follow the two addresses, so a fresh list built per
	 * packet finds the stored entry. The packet is sent after the map lock is released.
	 */
	private void handleUdp(final Ipv4Packet ip, final InetSocketAddress src, final InetSocketAddress dst)
			throws IOException {
		UdpTunnelReader r;
		synchronized (this.udpReaders) {
			r = this.udpReaders.get(Arrays.asList(src, dst));
			if (r == null) {
				// At 50 readers, packets of a new source and destination are dropped without a
				// reply. Known ones still get through.
				if (this.udpReaders.size() >= 50) {
					logger.warn("Max udpReaders reached: 50");
					return;
				}
				// The reader is started before it is stored, so if start throws, the map gets no
				// entry.
				r = createUdpReader(src, dst);
				r.start();
				this.udpReaders.put(Arrays.asList(src, dst), r);
			}
		}
		r.sendPacket(ip);
	}

	/**
	 * Override point; by default the router builds the reader.
	 */
	protected UdpTunnelReader createUdpReader(final InetSocketAddress src, final InetSocketAddress dst) {
		return this.factory.createUDPReader(src, dst);
	}

	/**
	 * Called by cleanupUdpReaders while it holds the udpReaders monitor; the caller then removes
	 * the entry.
	 */
	protected void freeUdpReader(final UdpTunnelReader r) {
		logger.debug("Freeing UDP reader: {}", r.getId());
		r.close();
	}

	/**
	 * Runs at most once per 60000 ms window, triggered by packet arrival, not by a timer. A reader
	 * is closed when its last activity comes before the start of the previous window, so it has
	 * been idle for at least one full window. Example: with passes at 0 and 61000, a reader last
	 * active at 30000 survives the pass at 61000 and is closed by the first pass after 121000.
	 */
	private void cleanupUdpReaders() {
		final long now = System.currentTimeMillis();
		if (now - this.lastCleanupTime > 60000L) {
			int closed = 0;
			int total;
			synchronized (this.udpReaders) {
				total = this.udpReaders.size();
				final Iterator<Map.Entry<List<InetSocketAddress>, UdpTunnelReader>> it = this.udpReaders.entrySet().iterator();
				while (it.hasNext()) {
					final UdpTunnelReader s = it.next().getValue();
					if (s.getLastActivity() < this.lastCleanupTime) {
						freeUdpReader(s);
						it.remove();
						closed++;
					}
				}
			}
			if (logger.isInfoEnabled()) {
				logger.info("Cleaning up udpreaders, total: " + total + ", timedout: " + closed);
			}
			this.lastCleanupTime = now;
		}
	}

	/**
	 * Counts handlers in each TCP state and logs one debug line; it iterates the live map it is
	 * given.
	 */
	protected static void logHandlerStates(final Map<Integer, TcpHandler> handlers) {
		int listen = 0;
		int synRec = 0;
		int estab = 0;
		int finWa1 = 0;
		int finWa2 = 0;
		int closeW = 0;
		int closing = 0;
		int lastAckk = 0;
		int timeWa = 0;
		int closed = 0;

		for (final Map.Entry<Integer, TcpHandler> e : handlers.entrySet()) {
			final TcpHandler w = e.getValue();
			switch (w.state) {
			case LISTEN:
				listen++;
				break;
			case SYN_RECEIVED:
				synRec++;
				break;
			case ESTABLISHED:
				estab++;
				break;
			case FIN_WAIT_1:
				finWa1++;
				break;
			case FIN_WAIT_2:
				finWa2++;
				break;
			case CLOSE_WAIT:
				closeW++;
				break;
			case CLOSING:
				closing++;
				break;
			case LAST_ACK:
				lastAckk++;
				break;
			case TIME_WAIT:
				timeWa++;
				break;
			case CLOSED:
				closed++;
				break;
			default:
				break;
			}
		}

		logger.debug("Listen:" + listen + " SYN_RECEIVED:" + synRec + " ESTABLISHED:" + estab + " FIN_WAIT_1:" + finWa1
				+ " FIN_WAIT_2:" + finWa2 + " CLOSE_WAIT:" + closeW + " CLOSING:" + closing + " LAST_ACK:" + lastAckk
				+ " TIME_WAIT:" + timeWa + " CLOSED:" + closed);
	}

	/**
	 * Removes handlers that report TIME_WAIT and whose lastActivity is over 5000 ms old, then
	 * closes each by its IP version. The iterator removes an entry before closeHandler runs,
	 * because closeHandler also removes from this list, which would otherwise disturb the
	 * iteration; the inner lock is the same monitor and is re-entrant.
	 */
	private void cleanupTimeWait() {
		synchronized (this.timeWaitHandlers) {
			for (final Iterator<TcpHandler> it = this.timeWaitHandlers.iterator(); it.hasNext();) {
				final TcpHandler h = it.next();
				final boolean expired = h.isTimeWait() && System.currentTimeMillis() - h.lastActivity > 5000L;
				if (expired) {
					it.remove();
					if (logger.isInfoEnabled()) {
						logger.info("Closing VPN port (TIME_WAIT expired). id=" + h.getId() + ", sourceAddr="
								+ h.getLocalAddress());
					}
					final int ipVersion = h.getIpVersion();

					switch (ipVersion) {
					case 4:
						closeHandler(h, this.ipv4Handlers);
						break;
					case 6:
						closeHandler(h, this.ipv6Handlers);
						break;
					default:
						logger.warn("Unknown ip version" + h);
						break;
					}
				}
			}
		}
	}

	protected void closeHandler(final TcpHandler h, final Map<Integer, TcpHandler> handlers) {
		// Removes the handler by its local port before completing it, only if the port still maps
		// to this handler, since the same port may already be reused by a newer handler.
		final int port = h.getLocalAddress().getPort();
		if (handlers.get(port) == h) {
			handlers.remove(port);
		}
		synchronized (this.timeWaitHandlers) {
			this.timeWaitHandlers.remove(h);
		}
		// onCompleted runs last, after the handler has left both its map and the TIME_WAIT list.
		h.onCompleted();
	}

	/**
	 * Makes two passes. The first dispatches held SYNs from the head while their deadline has
	 * passed, stopping at the first one not yet due. The second releases up to the limit minus the
	 * IPv4 map size more from the head, whatever their deadline. Example: limit 40, 37 IPv4
	 * handlers and 5 held SYNs not yet due releases 3. Both passes keep deferredByPort in step
	 * with the queue.
	 */
	private void resumeDeferredPackets() {
		final int limit = this.deferredConfig.getConcurrentHandlerLimit();
		DeferredPacket groupPacket = null;
		groupPacket = this.deferredPackets.peek();
		while (groupPacket != null) {
			final boolean readyToResume = System.currentTimeMillis() > groupPacket.deadlineMs;
			if (!readyToResume) {
				logger.debug("Deferred packet: None ready, waiting={}", this.deferredPackets.size());
				break;
			}
			final int port = groupPacket.header.getSourcePort();
			logger.warn("Deferred packet: Resuming from port={}", port);
			// Removing the peeked head by identity drops exactly that entry, as poll would.
			this.deferredPackets.remove(groupPacket);
			this.deferredByPort.remove(port);
			final Map<Integer, TcpHandler> handlers;
			if (groupPacket.packet.getVersion() == 4) {
				handlers = this.ipv4Handlers;
			} else {
				handlers = this.ipv6Handlers;
			}
			dispatchTcp(groupPacket.packet, groupPacket.header, handlers);
			groupPacket = this.deferredPackets.peek();
		}
		// Measured after the first pass, so handlers it just opened count against the limit.
		final int superLimit = limit - this.ipv4Handlers.size();
		if (!this.deferredPackets.isEmpty() && superLimit > 0) {
			logger.warn("Deferred packet: Resuming {} packets", Math.min(superLimit, this.deferredPackets.size()));
			for (int i = 0; i < superLimit; i++) {
				groupPacket = this.deferredPackets.poll();
				if (groupPacket != null) {
					final int port = groupPacket.header.getSourcePort();
					this.deferredByPort.remove(port);
					logger.warn("Deferred packet: Resuming from port={}", port);

					final Map<Integer, TcpHandler> handlers;
					if (groupPacket.packet.getVersion() == 4) {
						handlers = this.ipv4Handlers;
					} else {
						handlers = this.ipv6Handlers;
					}
					dispatchTcp(groupPacket.packet, groupPacket.header, handlers);
				}
			}
		}
	}

	// Holds back new SYNs while too many handlers are open; a resent SYN replaces the queued one.
	private boolean deferPacket(final Ipv4Packet ip, final TcpPacket tcp, final Map<Integer, TcpHandler> handlers) {
		// A SYN is held only when deferral is on, its port has no handler and is not already held,
		// and the map has more handlers than the limit; it becomes due after the configured delay.
		// Example: limit 40 with 41 open handlers holds a SYN, and with 40 it passes through. Any
		// later packet on a held port, SYN or not, replaces the queued one in place with the same
		// deadline, and true tells the caller to drop it.
		int destPort;
		boolean deferPkt;
		if (!this.deferredConfig.isDeferPackets()) {
			return false;
		}

		destPort = tcp.getSourcePort();
		if (tcp.hasFlag(2) // SYN
				&& handlers.get(Integer.valueOf(destPort)) == null
				&& handlers.size() > this.deferredConfig.getConcurrentHandlerLimit()
				&& !this.deferredByPort.containsKey(destPort)) {
			final DeferredPacket grpPkt = new DeferredPacket(ip, tcp, System.currentTimeMillis()
					+ this.deferredConfig.getDeferralDelayMS());
			this.deferredPackets.offer(grpPkt);
			this.deferredByPort.put(destPort, grpPkt);
			deferPkt = true;
		} else {
			deferPkt = false;
		}

		if (!deferPkt && this.deferredByPort.containsKey(destPort)) {
			logger.warn("Deferred packet: resent on port={} but already deferred", destPort);
			final DeferredPacket pkt = this.deferredByPort.get(Integer.valueOf(destPort));
			final DeferredPacket replacement = new DeferredPacket(ip, tcp, pkt.deadlineMs);

			if (pkt != null) {
				final long oldSeq = pkt.header.getSeq();
				final long newSeq = replacement.header.getSeq();
				// Equal sequence numbers mean a plain retransmission; a different one is logged as
				// an error but replaced all the same.
				if (oldSeq == newSeq) {
					logger.debug("Deferred packet: Replaced deferred, port={} oldSeq={} newSeq={}", destPort, oldSeq,
							newSeq);
				} else {
					logger.error("Deferred packet: Replaced deferred, port={} seq changed (old={} new={})", destPort,
							oldSeq, newSeq);
				}
				this.deferredPackets.set(this.deferredPackets.indexOf(pkt), replacement);
				this.deferredByPort.put(destPort, replacement);
				deferPkt = true;
			} else {
				logger.error("Deferred packet: Didn't find packet for port {}", destPort);
			}
		}

		return deferPkt;
	}

	/**
	 * The order matters: expired TIME_WAIT handlers are closed and due SYNs resumed before this
	 * packet is judged, so freed slots and older SYNs are served first.
	 */
	private void dispatchDeferred(final Ipv4Packet ip, final TcpPacket tcp, final Map<Integer, TcpHandler> handlers) {
		this.factory.handleIncompatibleForegroundApps(this.context);
		cleanupTimeWait();
		resumeDeferredPackets();
		final boolean deferPkt = deferPacket(ip, tcp, handlers);
		if (deferPkt) {
			if (logger.isDebugEnabled()) {
				final String describeHandlers = describeHandlers(handlers);
				logger.warn("Deferred packet: port={}, seq={}, open handlers={}, idle handlers={}", tcp.getSourcePort(),
						tcp.getSeq(), handlers.size(), describeHandlers);
			} else {
				logger.warn("Deferred packet: port={}, seq={}, open handlers={}", tcp.getSourcePort(), tcp.getSeq(),
						handlers.size());
			}
			return;
		}

		dispatchTcp(ip, tcp, handlers);
	}

	/**
	 * Lists id:elapsedMs for each handler whose getMode returns 0, comma separated with the
	 * trailing comma trimmed, then the count. Example: two such handlers give "[7:1200,9:40],
	 * total: 2"; none give "[], total: 0".
	 */
	private static String describeHandlers(final Map<Integer, TcpHandler> handlers) {
		final StringBuilder sb = new StringBuilder();
		sb.append('[');
		int total = 0;
		for (final Iterator<TcpHandler> i = handlers.values().iterator(); i.hasNext();) {
			final TcpHandler w = i.next();
			if (w.getMode() == 0) {
				total++;
				sb.append(w.getId());
				sb.append(':');
				sb.append(w.elapsedMs());
				sb.append(',');
			}
		}
		if (sb.toString().endsWith(",")) {
			sb.deleteCharAt(sb.toString().length() - 1);
		}
		sb.append("], total: ");
		sb.append(total);
		final String describeHandlers = sb.toString();
		return describeHandlers;
	}

	/**
	 * Finds the handler by the packet's source port, the app-side port. A SYN on a port that has a
	 * handler closes the old one first, so a reused port starts a new connection. With no handler,
	 * non-SYN packets get orphan replies, SYN+FIN is dropped, and only a plain SYN creates, opens
	 * and registers a handler. After delivery the handler is closed when finished, parked in
	 * TIME_WAIT, or handed to the tracker when it asks for selector work.
	 */
	private void dispatchTcp(final Ipv4Packet ip, final TcpPacket tcp, final Map<Integer, TcpHandler> handlers) {
		int destPort = tcp.getSourcePort();
		TcpHandler foundHandler = handlers.get(Integer.valueOf(destPort));
		boolean syn = tcp.hasFlag(2); // SYN
		if (syn && foundHandler != null) {
			logger.warn("SYN on existing connection, state={}, port={} seq={}", foundHandler.state, destPort,
					tcp.getSeq());
			closeHandler(foundHandler, handlers);
			foundHandler = null;
		}
		if (foundHandler == null) {
			if (this.context.getConnectionType() == null) {
				if (logger.isTraceEnabled()) {
					logger.trace("Sending Unreachable for no connection");
				}
				try {
					sendToDns(ip);
				} catch (final IOException ex) {
					logger.error("PacketManager.add", ex);
				}
				return;
			}

			final int opts = tcp.getDataOffset();
			if (opts == 16) {
				return;
			}

			if (!tcp.hasFlag(2)) { // SYN
				// An orphaned RST gets no reply, because TCP never answers a reset.
				if (tcp.hasFlag(4)) { // RST
					logger.debug("Orphaned RST packet, ignoring, id={}, {}", destPort, tcp.formatRelative(0L));
					return;
				} else if (tcp.hasFlag(1)) { // FIN
					logger.debug("Orphaned FIN packet, acking, id={}, {}", destPort, tcp.formatRelative(0L));
					this.handler.open(ip.getSourceAddress(), destPort, ip.getDestinationAddress(),
							tcp.getDestinationPort());
					// The ACK reuses the packet's ack number as its own sequence, and acknowledges
					// the peer sequence plus one for the FIN plus the payload. Example: seq 1000
					// with 20 payload bytes gives ack 1021.
					this.handler.seqNum = tcp.getAck();
					this.handler.ackNum = tcp.getSeq() + 1L + tcp.getPayloadLength();
					this.handler.sendAck(tcp);
					return;
				}
				logger.warn("Orphaned packet, resetting, id={}, {}", destPort, tcp.formatRelative(0L));
				this.handler.open(ip.getSourceAddress(), destPort, ip.getDestinationAddress(), tcp.getDestinationPort());
				// Sequence taken from the packet's ack number, as a reset answering an
				// acknowledged segment uses; the state is forced to ESTABLISHED before sendRst.
				this.handler.seqNum = tcp.getAck();
				this.handler.state = TcpHandler.State.ESTABLISHED;
				this.handler.sendRst(false);
				return;
			}

			if (tcp.hasFlag(1)) { // FIN
				logger.info("Dropping SYN with FIN: {}", tcp.getFlagsString());
				return;
			}

			foundHandler = createHandler(this.context, this.factory, this.handlerFactory, this.handlerContext,
					this.config);
			final int remotePort = tcp.getDestinationPort();
			if (logger.isInfoEnabled()) {
				final String srcAddr = ip.getSourceAddress().getHostAddress();
				final String dstAddr = ip.getDestinationAddress().getHostAddress();
				logger.info("Opening VPN port. id=" + foundHandler.getId() + ", local=" + srcAddr + ":" + destPort
						+ ", remote=" + dstAddr + ":" + remotePort + ", flags=" + tcp.getFlagsString() + " mss="
						+ tcp.getMss() + ", scale=" + tcp.getWindowScale() + ", sackAllowed=" + tcp.isSackAllowed()
						+ ", tsSet=" + tcp.isTimestampSet());
			}
			foundHandler.open(ip.getSourceAddress(), destPort, ip.getDestinationAddress(), remotePort);
			// Keyed by the handler's local port after open, which is the packet's source port
			// passed in.
			handlers.put(foundHandler.getLocalAddress().getPort(), foundHandler);
			this.context.getActivityStats().track(foundHandler);
		}
		// With no connection type the handler only acks and is parked in the TIME_WAIT list; it
		// never receives the packet.
		if (this.context.getConnectionType() == null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Client: " + foundHandler.describeState() + " Packet: " + foundHandler.formatPacket(tcp));
			} else {
				logger.info("No connection type: id={} typeInfo={}", foundHandler.getId(), this.context.getTypeInfo());
			}
			foundHandler.ackNow();
			addTimeWait(foundHandler);
		} else {
			foundHandler.receivePacket(tcp, ip);
		}
		if (foundHandler.isFinished()) {
			if (logger.isInfoEnabled()) {
				logger.info("Closing VPN port (CLOSED). id=" + foundHandler.getId() + ", src="
						+ foundHandler.getLocalAddress() + ", dst=" + foundHandler.getRemoteAddress());
			}
			closeHandler(foundHandler, handlers);
		} else if (foundHandler.isTimeWait()) {
			logger.info("Handler is closing: id={}", foundHandler.getId());
			addTimeWait(foundHandler);
		} else if (foundHandler.takeSelectorNeeded()) {
			this.connectionTracker.schedule(foundHandler);
		}
	}

	/**
	 * Adds each handler once; the contains check prevents duplicates, since the same handler can
	 * be parked on many packets.
	 */
	private void addTimeWait(final TcpHandler h) {
		synchronized (this.timeWaitHandlers) {
			if (!this.timeWaitHandlers.contains(h)) {
				if (logger.isInfoEnabled()) {
					logger.info("Time waiting VPN port. id=" + h.getId() + ", src=" + h.getLocalAddress() + ", dst="
							+ h.getRemoteAddress());
				}
				this.timeWaitHandlers.add(h);
			}
		}
	}

	/**
	 * Used for TCP and UDP packets that arrive with no connection type; drops them when no DNS
	 * reader exists yet.
	 */
	private void sendToDns(final Ipv4Packet ipPkt) throws IOException {
		synchronized (this) {
			if (this.dnsReader == null) {
				logger.error("DNS reader null, dropping packet");
			} else {
				this.dnsReader.send(ipPkt);
			}
		}
	}

	/**
	 * Holds the same monitor as closeDnsReader, so the reader cannot be closed during the query;
	 * without a reader the request is only logged.
	 */
	public final void forwardDnsQuery(final String host, final boolean ipv6) {
		synchronized (this) {
			if (this.dnsReader == null) {
				logger.error("DNS reader null, dropping packet");
			} else {
				this.dnsReader.query(host, ipv6);
			}
		}
	}

	/**
	 * Same guard as forwardDnsQuery, for a query by name alone.
	 */
	public final void forwardDnsName(final String name) {
		synchronized (this) {
			if (this.dnsReader == null) {
				logger.error("DNS reader null, dropping packet");
			} else {
				this.dnsReader.query(name);
			}
		}
	}

	public final int getHandlerCount() {
		return this.ipv4Handlers.size() + this.ipv6Handlers.size();
	}

	public abstract int getIdleHandlerCount();

	/**
	 * On a new thread, resets every handler whose connection type equals the reported one, except
	 * bonded destinations on the reset blacklist.
	 */
	@Override
	public final void onConnectionChanged(final ConnectionType connectionType) {
		runOnHandlers(true, new HandlerFilter<TcpHandler, Boolean>() {
			@Override
			public Boolean func(final TcpHandler h) {
				return h.getConnectionType() == connectionType;
			}
		});
	}

	/**
	 * State of a pending delayed reset, guarded by resetLock: the scheduled task, the connection
	 * type whose handlers it will reset, and when the primary changed.
	 */
	private ScheduledFuture<?> pendingReset;
	private ConnectionType resetType;
	private long primaryChangeTime;

	/**
	 * Does nothing unless the BOND_SWITCH_RESETHANDLERS setting is on. It cancels any pending
	 * reset; a switch to WIFI stops there, and any other switch schedules run in 2000 ms to reset
	 * WIFI handlers last seen before the switch.
	 */
	@Override
	public final void onPrimaryChange(final ConnectionType connectionType) {
		if (!this.context.getSettings().isEnabled(PreferenceKey.BOND_SWITCH_RESETHANDLERS)) {
			return;
		}
		synchronized (this.resetLock) {
			if (this.pendingReset != null) {
				if (!this.pendingReset.cancel(true)) {
					logger.warn("Error cancelling previous primary change started at {}", this.primaryChangeTime);
				}
			}
			if (connectionType == ConnectionType.WIFI) {
				logger.warn("Primary change back to WIFI, skip resetting CELLULAR handlers");
				this.pendingReset = null;
				return;
			}
			this.resetType = ConnectionType.WIFI;
			this.primaryChangeTime = System.currentTimeMillis();
			logger.warn("Resetting handlers on primary change to {}: toReset={} numhandlers={}/{}", connectionType,
					this.resetType, this.ipv4Handlers.size(), this.ipv6Handlers.size());
			this.pendingReset = Scheduler.INSTANCE.scheduleAfter(this, 2000L);
		}
	}

	@Override
	public void run() {
		synchronized (this.resetLock) {
			if (this.networkMonitor.getPrimary() == this.resetType) {
				logger.warn("Primary changed back to {}, not resetting handlers", this.resetType);
				this.pendingReset = null;
				this.resetType = null;
				return;
			}
			logger.info("Deferred primary change handler, current primary={} toReset={}", this.networkMonitor.getPrimary(), this.resetType);
			// One-element array so the anonymous filter can raise a count that the enclosing
			// method reads.
			final int[] toCheck = new int[] { 0 };
			runOnHandlers(false, new HandlerFilter<TcpHandler, Boolean>() {
				@Override
				public Boolean func(final TcpHandler h) {
					boolean matches = true;
					final ActivityStats as = h.getActivityStats();
					if (h.getConnectionType() != PacketManager.this.resetType || as == null) {
						logger.info("Skip resetting id={} RH=null connectionType={} to={} statSource={}", h.getId(), h.getConnectionType(),
								h.getRemoteAddress(), h.getStatSource());
						matches = false;
					} else if (as.getLastSeenMs() <= 0L || as.getLastSeenMs() >= PacketManager.this.primaryChangeTime) {
						logger.info("Skip resetting id={} connected={} connectionType={} to={} statSource={}", h.getId(), (PacketManager.this.primaryChangeTime - as.getLastSeenMs()),
								h.getConnectionType(), h.getRemoteAddress(), h.getStatSource());
						matches = false;
					} else {
						final boolean isBrowserApp = PacketManager.this.globalConfig.isBrowserApp(h.getStatSource());
						if (isBrowserApp || !h.isTimedOut()) {
							toCheck[0]++;
							logger.info("Skip resetting id={} idle={} browser={} connectionType={} to={} statSource={}", h.getId(), h.elapsedMs(),
									isBrowserApp, h.getConnectionType(), h.getRemoteAddress(), h.getStatSource());
							matches = false;
						}
					}
					return matches;
				}
			});
			if (toCheck[0] > 0) {
				final long elapsed = System.currentTimeMillis() - PacketManager.this.primaryChangeTime;
				logger.warn("Primary change to {}, still {} more {} handlers to reset, deferred={}ms", this.networkMonitor.getPrimary(),
						toCheck[0], this.resetType, elapsed);
				// Example: for a switch at t=0 with a browser handler still present, run fires at
				// about 2000, 2500, 3000 ms and so on; the first run at 90000 ms or later resets
				// instead of retrying.
				if (elapsed < 90000L) {
					this.pendingReset = Scheduler.INSTANCE.scheduleAfter(this, 500L);
				} else {
					runOnHandlers(true, new HandlerFilter<TcpHandler, Boolean>() {
						@Override
						public Boolean func(final TcpHandler h) {
							final ActivityStats as = h.getActivityStats();
							return as.getLastSeenMs() < PacketManager.this.primaryChangeTime && h.getConnectionType() == PacketManager.this.resetType;
						}
					});
					this.pendingReset = null;
					this.resetType = null;
				}
			} else {
				logger.warn("Primary change to {}: no more {} handlers to check", this.networkMonitor.getPrimary(), this.resetType);
			}

		}
	}

	/**
	 * Address changes need no handling here.
	 */
	@Override
	public final void onConnectionAddresses(final ConnectionType connectionType, final List<InetAddress> list) {
	}

	/**
	 * With async a new thread is started for each call; otherwise the filter runs on the caller's
	 * thread, which from run already holds resetLock while filterAndReset takes handlersLock.
	 */
	private void runOnHandlers(final boolean async, final HandlerFilter<TcpHandler, Boolean> filter) {
		if (async) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					filterAndReset(filter);
				}
			}).start();
		} else {
			filterAndReset(filter);
		}
	}

	/**
	 * Applies only when bonded and the remote address is set; the address's toString form is then
	 * checked against the bonding blacklist, and a match keeps the handler.
	 */
	private boolean isBlacklistedReset(final TcpHandler h) {
		if (!this.networkMonitor.isBonded() || h.getRemoteAddress() == null) {
			return false;
		}
		if (this.globalConfig.getWifiBonding().isResetConnectionBlacklistedDomain(h.getRemoteAddress().toString())) {
			logger.warn("Skip resetting id={} connectionType={} to={} statSource={}", h.getId(), h.getConnectionType(),
					h.getRemoteAddress(), h.getStatSource());
			return true;
		}
		return false;
	}

	/**
	 * Collects matches before resetting and removing them, because removing from a map while
	 * iterating its values would throw ConcurrentModificationException. A filter exception skips
	 * only that handler, and the whole pass holds handlersLock so dispatch cannot add or replace
	 * handlers meanwhile.
	 */
	private void filterAndReset(final HandlerFilter<TcpHandler, Boolean> filter) {
		final List<TcpHandler> tmp = new ArrayList<>();
			synchronized (this.handlersLock) {
				for (final TcpHandler h : this.ipv4Handlers.values()) {
					try {
						if (filter.func(h) && !isBlacklistedReset(h)) {
							logger.warn("Resetting ip4 id={} connectionType={} to={} statSource={}", h.getId(), h.getConnectionType(),
									h.getRemoteAddress(), h.getStatSource());
							tmp.add(h);
						}
					} catch (final Exception e) {
						logger.error("Unexpected exception resetting handlers", e);
					}
				}
				for (final TcpHandler h: tmp) {
					h.sendRst(false);
					h.closeConnection(false);
					this.ipv4Handlers.remove(h.getLocalAddress().getPort());
				}
				tmp.clear();

				for (final TcpHandler h : this.ipv6Handlers.values()) {
					try {
						if (filter.func(h) && !isBlacklistedReset(h)) {
							logger.warn("Resetting ip6 id={} connectionType={} to={} statSource={}", h.getId(), h.getConnectionType(),
									h.getRemoteAddress(), h.getStatSource());
							tmp.add(h);
						}
					} catch (final Exception e) {
						logger.error("Unexpected exception resetting handlers", e);
					}
				}
				for (final TcpHandler h: tmp) {
					h.sendRst(false);
					h.closeConnection(false);
					this.ipv6Handlers.remove(h.getLocalAddress().getPort());
				}
				tmp.clear();
			}
	}
}
