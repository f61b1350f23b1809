package com.velledex.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** The plain HTTP fetches of the proxy and VPN health tests. */
public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Opens a connection that does not use caches nor follow redirects, so that a redirect (a
     * captive portal, say) shows as its own response code rather than as the page it leads to.
     */
    public static HttpURLConnection openConnection(URL url, int connectTimeoutMillis, int readTimeoutMillis)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /** True when the answer carries a body: an empty answer is what a dropped test gives. */
    public static boolean isValidResponse(HttpURLConnection connection) {
        return connection.getContentLengthLong() != 0;
    }
}
