package com.velledex.proxy;

import com.velledex.proxy.info.RequestInfo;

import java.nio.ByteBuffer;

/**
 * The proxy's answer to a request: whether it was handled here, and for a cached answer its cache
 * entry (handle, body length and the validators to revalidate it with). A response the proxy
 * writes itself lies in output, whole, for the client.
 */
public final class ProxyResponse {

    /** The entry's ETag and Last-Modified, sent back as If-None-Match and If-Modified-Since. */
    public static final class Validators {
        public final String etag;
        public final String lastModified;

        public Validators(String etag, String lastModified) {
            this.etag = etag;
            this.lastModified = lastModified;
        }
    }

    public final RequestInfo requestInfo;
    /** Marked for global use (shared by every account) rather than the requesting account's. */
    public final boolean useGlobal;
    public boolean handled;
    public long cacheHandle;
    public long contentLength;
    public Validators validators;
    public ByteBuffer output;

    public ProxyResponse(RequestInfo requestInfo, boolean useGlobal) {
        this.requestInfo = requestInfo;
        this.useGlobal = useGlobal;
    }
}
