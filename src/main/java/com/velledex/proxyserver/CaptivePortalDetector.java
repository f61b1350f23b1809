/*
 * Decides whether the network is behind a captive portal by running configured checks in order
 * through a static HttpClient. setHttpClient must be called before isCaptive. isCaptive stops at
 * the first check that reports captive, or at any check marked stop-on-match, and on any Throwable
 * it keeps the result found so far. testPortal fetches the check URL up to four times with a 500
 * ms pause between failures. It treats a timeout over https as a captive portal.
 */
package com.velledex.proxyserver;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;
import com.velledex.settings.logging.LoggerProvider;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.slf4j.Logger;

public class CaptivePortalDetector {

    private static final Logger logger =
            LoggerProvider.INSTANCE.getLogger(CaptivePortalDetector.class.getSimpleName());
    private static HttpClient httpClient;

    public static void setHttpClient(HttpClient httpClient) {
        CaptivePortalDetector.httpClient = httpClient;
    }

    /**
     * Turns client exceptions into IOExceptions; a timeout becomes SocketTimeoutException so
     * testPortal can tell it apart. The subclass FetchTimeoutException must be caught before
     * FetchException.
     */
    private static ResponseModel fetch(URL url, HttpRequest request, int connectTimeout, int requestTimeout)
        throws IOException
    {
        try {
            return httpClient.fetch(url, request, connectTimeout, requestTimeout);
        } catch (HttpClient.FetchTimeoutException ex) {
            throw new SocketTimeoutException(ex.getMessage());
        } catch (HttpClient.FetchException ex) {
            throw new IOException(ex);
        }
    }

    public static boolean isCaptive() {
        boolean ret = false;
        try {

            GlobalConfig.CaptivePortalCheckConfig[] checks =
                    MoboConfigInstance.get().getGlobal().getCaptivePortalChecks();

            for (GlobalConfig.CaptivePortalCheckConfig check : checks) {
                ret = testPortal(check);
                // A stop-on-match check ends the loop even when it reports no captive portal, so
                // later checks are skipped.
                if (ret || check.isStopOnMatch()) {
                    break;
                }
            }
        } catch (Throwable t) {
            // keep the result found so far
        } finally {
            // Logged in finally, so the result is logged even when a check throws.
            logger.warn("isCaptive: " + ret);
        }
        return ret;
    }

    private static boolean testPortal(GlobalConfig.CaptivePortalCheckConfig check) {
        boolean ret = false;
        // The loop runs from 0 through max inclusive, so there are 4 attempts.
        int max = 3;
        long delay = 500L;
        URL url = null;
        HttpRequest request = null;
        try {
            url = new URL(check.getUrl());
            request = RequestFactory.create(check.getUrl(), url.getHost(), "Mozilla/4.0");
            logger.info("Testing captive portal using request: {}", url);
            for (int i = 0; i <= max; i++) {
                try {
                    ResponseModel response = fetch(url, request, check.getConnectTimeout(), check.getRequestTimeout());
                    // A response that matches the check's expectation means no captive portal.
                    ret = !check.isMatch(response);
                    logger.debug("CP test: status={} isCP={} url={}", response.line.statusCode, ret, url);
                    return ret;
                } catch (IOException ex) {
                    // a timeout on https is taken as a captive portal
                    if (ex instanceof SocketTimeoutException && url.getProtocol().equalsIgnoreCase("https")) {
                        logger.info("socket timeout for https, assume captive: {}", ex.getMessage());
                        // The loop keeps retrying; a later successful fetch replaces this result.
                        ret = true;
                    }
                    // The last failure is rethrown only if no https timeout was seen. After an
                    // https timeout, the loop ends and true is returned.
                    if (i == max && !ret) {
                        throw ex;
                    }
                    logger.warn("CP test error: url={} error={}, retrying after {} ms", url, ex.getMessage(), delay);
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException ignore) {}
                }
            }
        } catch (IOException ex) {
            // A failure is logged and reported as not captive, unless ret was already set.
            logger.warn("captivePortalTest IOException: {}", ex.getMessage());
        } catch (Exception ex) {
            logger.warn("Unexpected error running captivePortalTest", ex);
        }
        return ret;
    }
}
