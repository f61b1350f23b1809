package com.velledex.proxy.info;

import com.velledex.http.HttpRequest;

/** A request the proxy received: its method, the parsed request and the app that sent it. */
public final class RequestInfo {

    public final String method;
    public final HttpRequest httpRequest;
    public final String source;

    public RequestInfo(HttpRequest httpRequest, String source) {
        this.method = httpRequest.getMethod();
        this.httpRequest = httpRequest;
        this.source = source;
    }

    @Override
    public String toString() {
        return method + " " + httpRequest.line.uri + " from " + source;
    }
}
