package com.velledex.proxyserver;

import com.velledex.cache.BandwidthEstimator;
import com.velledex.cache.CacheUsageTracker;
import com.velledex.cache.CaptivePortalState;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.DcpLauncher;
import com.velledex.cacheengine.manager.ResponseEventHandlerFactory;
import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.common.client.ClientContext;
import com.velledex.connector.ChannelHandler;
import com.velledex.connector.HandlerFactory;
import com.velledex.connector.SocketProtector;
import com.velledex.proxy.DiskProxyContext;
import com.velledex.proxy.cache.CacheKey;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.logging.LoggerProvider;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

/**
 * The handler factory that the VPN service hands to its TCP connector and packet pool. The pool
 * makes and reuses the TCP handlers itself (UdpReaderPool.createHandler); they relay straight to
 * their destinations but for the tunnel's HTTP flows, which they hand on here. The connector's own
 * port is the local HTTP proxy: each connection accepted there, or handed on from the tunnel, gets
 * an HttpProxyConnection over the disk cache, whose entries lie
 * under the configured account its request matches (else the one that stands for traffic of no
 * configured site) and are counted in that account's cache usage.
 */
public class RequestManager implements HandlerFactory {

	private static final Logger LOGGER = LoggerProvider.INSTANCE.getLogger(RequestManager.class.getSimpleName());

	public RequestManager(SocketProtector protector, TrafficStatsRecorder statsRecorder, ForegroundAppHandler platform,
			CaptivePortalState ssidPrefs, NetworkInfo2 networkInfo, NetworkMonitor pathManager,
			ResponseEventHandlerFactory responseEventHandlerFactory, ClientContext clientContext, DcpLauncher dcpLauncher,
			MitmBaseAction mitmAction, CacheManager uiHelper, CacheUsageTracker cacheUsage, AccountManager accountManager,
			BandwidthEstimator bandwidthEstimator) {
		this.protector = protector;
		this.platform = platform;
		this.accountManager = accountManager;
		this.bandwidthEstimator = bandwidthEstimator;
		this.cache = new DiskProxyContext(new CacheKey("main"), accountManager.getNonMobolizedAccount(), cacheUsage,
				accountManager);
	}

	private final SocketProtector protector;
	private final ForegroundAppHandler platform;
	private final AccountManager accountManager;
	private final BandwidthEstimator bandwidthEstimator;
	private final DiskProxyContext cache;

	@Override
	public ChannelHandler createHandler(SocketChannel client, InetSocketAddress source, InetSocketAddress destination) {
		return new HttpProxyConnection(client, source, destination, protector, cache, accountManager, bandwidthEstimator,
				platform);
	}

	public void start() {
		LOGGER.debug("Request manager started");
	}
}
