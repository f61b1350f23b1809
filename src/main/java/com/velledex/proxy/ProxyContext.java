package com.velledex.proxy;

import com.velledex.http.ResponseModel;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.nio.ByteBuffer;

/**
 * The cache as the proxy's response handlers use it. An entry is addressed by its handle: a
 * response being stored is written, then committed or cancelled, and closed; a stored one is read
 * back, its raw header block and its body.
 */
public interface ProxyContext {

    /** Appends the buffer's remaining bytes to the entry, consuming them; returns how many. */
    int write(long cacheHandle, ByteBuffer data);

    void commit(long cacheHandle);

    void cancel(long cacheHandle) throws AgentNotFoundException;

    /** Ends the use of the entry; served tells a read from a write. */
    void close(long cacheHandle, long bodyLength, boolean served);

    /** Whether the response forbids storing it. */
    boolean isNoStore(ResponseModel response);

    /** Reads the named raw part of the entry (such as its header block) into sink. */
    ReadResult readRaw(long cacheHandle, String part, ByteBuffer sink);

    /** Reads the body from offset into sink; 0 bytes at its end. */
    ReadResult readBody(long cacheHandle, int offset, ByteBuffer sink);
}
