package com.velledex.net.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Matches the host (and port) of a request URL against an account's. Host names compare ignoring
 * case; with MATCH_SUBDOMAINS in the options a subdomain of the account's host matches too. A URL
 * without a port has its protocol's default port.
 */
public final class HostMatcher {

    public static final int MATCH_SUBDOMAINS = 1;

    private HostMatcher() {
    }

    public static boolean matchesHostAndPort(String targetUrl, int options, String host, int port) {
        try {
            URL url = new URL(targetUrl);
            return port(url) == port && matchesName(url.getHost(), options, host);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /** With ignorePort only the hosts are compared. */
    public static boolean matchesHost(String accountUrl, int options, String targetUrl, boolean ignorePort) {
        try {
            URL account = new URL(accountUrl);
            if (ignorePort) {
                return matchesName(new URL(targetUrl).getHost(), options, account.getHost());
            }
            return matchesHostAndPort(targetUrl, options, account.getHost(), port(account));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private static int port(URL url) {
        return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    }

    private static boolean matchesName(String target, int options, String host) {
        if (target.equalsIgnoreCase(host)) {
            return true;
        }
        return (options & MATCH_SUBDOMAINS) != 0
                && target.toLowerCase(Locale.ROOT).endsWith("." + host.toLowerCase(Locale.ROOT));
    }
}
