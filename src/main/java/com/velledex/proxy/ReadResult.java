package com.velledex.proxy;

/** The outcome of one read from a cache entry. */
public final class ReadResult {

    public final int bytesRead;

    public ReadResult(int bytesRead) {
        this.bytesRead = bytesRead;
    }
}
