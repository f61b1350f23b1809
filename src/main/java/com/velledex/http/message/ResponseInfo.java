package com.velledex.http.message;

/**
 * What the response's header block says of its body: contentLength is the declared
 * Content-Length (0 without one), expectedLength the bytes to wait for (Long.MAX_VALUE when the
 * body ends with the connection or its last chunk).
 */
public final class ResponseInfo {

    public long expectedLength = Long.MAX_VALUE;
    public int contentLength;
}
