package com.velledex.proxyserver;

import com.velledex.settings.logging.LoggerProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;

/**
 * Keeps the proxy's record of whether the compression proxy can be reached, as the Wi-Fi privacy
 * manager reports it (a reached quota counts as not accessible).
 */
@Singleton
public class ProxyServerControllerImpl implements ProxyServerController {
    private static final Logger log = LoggerProvider.INSTANCE.getLogger(ProxyServerControllerImpl.class.getSimpleName());

    private final DataCompressionProxyTestResults testResults;

    @Inject
    public ProxyServerControllerImpl(DataCompressionProxyTestResults testResults) {
        this.testResults = testResults;
    }

    @Override
    public void setDcpAccessible(boolean accessible) {
        log.warn("DCP accessible: {}", accessible);
        testResults.setAccessible(accessible);
    }
}
