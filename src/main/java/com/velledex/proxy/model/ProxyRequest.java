package com.velledex.proxy.model;

import com.velledex.http.HttpRequest;

/** A request as the proxy received it from an app, to be answered by a request handler. */
public class ProxyRequest extends HttpRequest {

    public ProxyRequest(String method, String uri, String version) {
        super(method, uri, version);
    }
}
