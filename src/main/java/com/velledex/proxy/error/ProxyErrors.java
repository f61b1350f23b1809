package com.velledex.proxy.error;

/** The errors the proxy answers a request with itself. */
public final class ProxyErrors {

    private ProxyErrors() {
    }

    public enum ErrorType {
        /** The config stubs the request but has no response for it. */
        CANNED_RESPONSE_NOTFOUND
    }
}
