/*
 * Sends a DNS A query for a configured name at a fixed interval, but only on ticks where the
 * service is active, the connection counts as idle and the caller's allowed filter agrees. start
 * schedules a repeating task that checks these conditions and asks the suppliers for resolver and
 * source endpoints. The task then builds or reuses an IPv4 packet holding the query and hands it
 * to the DnsSender. start and stop are synchronized; start expects no task to be running, so stop
 * must come before a second start.
 */
package com.velledex.network.heartbeat;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.network.NetworkRouter;
import com.velledex.packet.ip.Ipv4Packet;
import com.velledex.packet.ip.UdpPacket;
import com.velledex.proxyserver.NetworkServiceManager;
import com.velledex.settings.DebugFlags;
import com.velledex.settings.HandlerFilter;
import com.velledex.settings.Scheduler;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Periodically sends a DNS query while the proxy is active and idle.
 */
public class DnsHeartbeat {
	private static final Logger LOG = LoggerProvider.INSTANCE.getLogger(DnsHeartbeat.class
			.getSimpleName());

	/**
	 * Read once at construction; the query name, interval and thresholds are fetched from this
	 * object each time they are used.
	 */
	private final WifiBondingConfig.DNSHeartbeatConfig dnsHeartbeatConfig =
			MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig();

	private final NetworkServiceManager networkServiceManager;
	private final NetworkRouter networkRouter;
	private final CacheManager cacheManager;
	private ScheduledFuture<?> heartbeatTask;
	/**
	 * Counts allowed ticks and is reset to zero on every 30th, which is also when a warning is
	 * logged.
	 */
	private int heartbeatCount;
	/**
	 * The cached packet and the endpoints it was built for; only the scheduled task touches them.
	 */
	private Ipv4Packet heartbeatPacket;
	private InetSocketAddress sourceAddress;
	private InetSocketAddress serverAddress;

	/**
	 * Receives the client endpoint, the resolver endpoint and the complete IPv4 datagram to
	 * deliver.
	 */
	public interface DnsSender {
		void send(InetSocketAddress dnsClient, InetSocketAddress dnsServerAddr, Ipv4Packet dnsPacket) throws IOException;
	}

	public DnsHeartbeat(NetworkServiceManager networkServiceManager,
						NetworkRouter networkRouter,
						CacheManager cacheManager) {
		this.networkServiceManager = networkServiceManager;
		this.networkRouter = networkRouter;
		this.cacheManager = cacheManager;
	}

	public synchronized final void start(final HandlerFilter<Void, Boolean> allowed,
	                                     final HandlerFilter<Void, InetSocketAddress> resolverSupplier,
	                                     final HandlerFilter<Void, InetSocketAddress> sourceSupplier,
	                                     final DnsSender dnsSender) {
		LOG.warn("Heartbeat started");
		DebugFlags.verify(heartbeatTask == null);
		Runnable runnable = new Runnable() {
			@Override
			public final void run() {
				DebugFlags.verify(allowed != null);
				// Short-circuits, so isIdle and the filter run only when the service is active;
				// the info log below evaluates all three again.
				boolean isAllowed = networkServiceManager.isActive()
						&& isIdle()
						&& allowed.func(null);
				if (LOG.isInfoEnabled()) {
					LOG.info("DNS heartbeat {}: allow={} active={} idle={}",
							isAllowed,
							networkServiceManager.isActive(),
							isIdle(),
							allowed.func(null));
				}
				if (isAllowed) {
					try {
						String queryName = dnsHeartbeatConfig.getDnsHeartbeatQuery();
						heartbeatCount++;
						if (heartbeatCount % 30 == 0) {
							heartbeatCount = 0;
							LOG.warn("Testing DNS " + heartbeatCount);
						}

						// A missing resolver skips this tick only; the next tick asks again.
						InetSocketAddress newServerAddress = resolverSupplier.func(null);
						if (newServerAddress == null) {
							LOG.warn("Skipping test, no DNS resolver address set");
							return;
						}

						InetSocketAddress newSourceAddress = sourceSupplier.func(null);
						// Address objects are compared by identity, so the packet is rebuilt
						// whenever a supplier returns a different object, even one for an equal
						// address.
						if (heartbeatPacket == null || newSourceAddress != sourceAddress || newServerAddress != serverAddress) {
							sourceAddress = newSourceAddress;
							serverAddress = newServerAddress;

							// Parsing relative to the root makes the configured name absolute; an
							// invalid name throws TextParseException, which is handled below.
							ByteBuffer query = ByteBuffer.wrap(Message.newQuery(Record.newRecord(Name.fromString(queryName, Name.root), Type.A, DClass.IN))
									.toWire());
							UdpPacket udpPacket = new UdpPacket(serverAddress.getAddress(), sourceAddress.getAddress());
							udpPacket.build(sourceAddress, serverAddress, query, true);
							// IP header, 8 byte UDP header, then the DNS query
							ByteBuffer packetBuffer = ByteBuffer.allocate(query.capacity() + udpPacket.getHeaderLength() + 8);
							packetBuffer.put(udpPacket.getBuffer().array());
							packetBuffer.put(query.array());
							((Buffer) packetBuffer).rewind();
							// The buffer is rewound just before this so Ipv4Packet reads it from
							// offset zero.
							heartbeatPacket = new Ipv4Packet(packetBuffer);
						}

						dnsSender.send(sourceAddress, serverAddress, heartbeatPacket);
					} catch (TextParseException e) {
						// A bad configured name only logs and flags; scheduling continues, so the
						// same failure repeats on each allowed tick.
						LOG.error("Bad DNS query " + dnsHeartbeatConfig.getDnsHeartbeatQuery());
						DebugFlags.check(false, "Bad DNS query " + dnsHeartbeatConfig.getDnsHeartbeatQuery());
					} catch (IOException e) {
						LOG.warn("Error sending DNS request", e);
					}
				}
			}

			/**
			 * Check if the state is idle.
			 * @return true, if the cache manager allows it, the connect timer shows we've passed the
			 * connect idle threshold, and TCP was active within the TCP idle threshold.
			 */
			private boolean isIdle() {
				long connectTimestamp = networkServiceManager.getConnectTimestamp();
				long lastTcpActivityTimestamp = networkRouter.getLastTcpActivityTimestamp();
				long now = System.currentTimeMillis();

				// Example: with thresholds of 60000 and 30000 ms, a connection made 90 s ago and
				// TCP activity 10 s ago, the result is true; a connectTimestamp of 0 always gives
				// false.
				return (cacheManager == null || cacheManager.isScreenOn())
						&& connectTimestamp != 0
						&& now - connectTimestamp > dnsHeartbeatConfig.getConnectIdleThresholdMS()
						&& now - lastTcpActivityTimestamp < dnsHeartbeatConfig.getTcpIdleThresholdMS();
			}
		};
		long dnsHeartbeatIntervalMs = dnsHeartbeatConfig.getDnsHeartbeatIntervalMS();
		heartbeatTask = Scheduler.INSTANCE.scheduleRepeating(runnable, dnsHeartbeatIntervalMs, dnsHeartbeatIntervalMs);
	}

	public synchronized final void stop() {
		if (heartbeatTask != null) {
			// cancel(true) may interrupt a tick in progress; clearing the field lets start run
			// again without tripping its verify.
			heartbeatTask.cancel(true);
			heartbeatTask = null;
			LOG.warn("Heartbeat ended");
		}
	}
}
