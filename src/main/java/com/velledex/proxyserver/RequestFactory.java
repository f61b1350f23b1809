package com.velledex.proxyserver;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;

/** Builds the plain requests the proxy sends itself. */
public final class RequestFactory {

    private RequestFactory() {
    }

    /** A GET of the URL, with its Host and the given User-Agent. */
    public static HttpRequest create(String url, String host, String userAgent) {
        HttpRequest request = new HttpRequest("GET", url, "HTTP/1.1");
        request.getHeaders().addHeader(HttpHeaders.HeaderName.HOST.toString(), host);
        request.getHeaders().addHeader(HttpHeaders.HeaderName.USER_AGENT.toString(), userAgent);
        return request;
    }
}
