package com.velledex.http;

import java.nio.charset.StandardCharsets;

/**
 * An HTTP request: its request line, header fields and body. The request target (line.uri) is a
 * path or, as a proxy receives it, an absolute URL.
 */
public class HttpRequest {

    public static final class RequestLine {
        public final String method;
        public final String uri;
        public final String version;

        public RequestLine(String method, String uri, String version) {
            this.method = method;
            this.uri = uri;
            this.version = version;
        }

        @Override
        public String toString() {
            return method + " " + uri + " " + version;
        }
    }

    public final RequestLine line;
    private final HttpHeaders headers = new HttpHeaders();
    private byte[] body;

    public HttpRequest(String method, String uri, String version) {
        this.line = new RequestLine(method, uri, version);
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public String getMethod() {
        return line.method;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getBodyString() {
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    /** The full URL: the target if absolute, else the scheme (https when secure), Host and path. */
    public String getUrl(boolean secure) {
        if (line.uri.contains("://")) {
            return line.uri;
        }
        return (secure ? "https://" : "http://") + headers.getHeader(HttpHeaders.HeaderName.HOST) + line.uri;
    }

    /** The target's path, with its query when includeQuery. */
    public String getPath(boolean includeQuery) {
        String path = line.uri;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        int query = path.indexOf('?');
        return includeQuery || query < 0 ? path : path.substring(0, query);
    }

    /**
     * The request line and header fields as sent, ending with the empty line; the target in
     * absolute form when absoluteUri, else as the path.
     */
    public String getHeaderBlock(boolean absoluteUri) {
        String target = absoluteUri ? getUrl(false) : getPath(true);
        return line.method + " " + target + " " + line.version + "\r\n" + headers + "\r\n";
    }
}
