package com.velledex.proxyserver;

import com.velledex.cache.CaptivePortalState;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.DcpLauncher;
import com.velledex.cacheengine.manager.ResponseEventHandlerFactory;
import com.velledex.cacheengine.manager.TrafficStatsRecorder;
import com.velledex.common.client.ClientContext;
import com.velledex.connector.HandlerFactory;
import com.velledex.connector.SocketProtector;
import com.velledex.proxy.mitm.MitmBaseAction;
import com.velledex.settings.NetworkInfo2;
import com.velledex.settings.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * The handler factory that the VPN service hands to its TCP connector and packet pool. The pool
 * makes and reuses the TCP handlers itself (UdpReaderPool.createHandler), and the handlers relay
 * straight to their destinations, so this factory keeps none of the collaborators it is given.
 */
public class RequestManager implements HandlerFactory {

	private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(RequestManager.class.getSimpleName());

	public RequestManager(SocketProtector protector, TrafficStatsRecorder statsRecorder, ForegroundAppHandler platform,
			CaptivePortalState ssidPrefs, NetworkInfo2 networkInfo, NetworkMonitor pathManager,
			ResponseEventHandlerFactory responseEventHandlerFactory, ClientContext clientContext, DcpLauncher dcpLauncher,
			MitmBaseAction mitmAction, CacheManager uiHelper) {
	}

	public void start() {
		LOGGER.debug("Request manager started");
	}
}
