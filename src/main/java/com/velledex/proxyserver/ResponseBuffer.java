package com.velledex.proxyserver;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The bytes of a response on their way to the client. Normally the buffer holds the bytes not
 * yet sent (position to limit), and offset marks where the response handler's unprocessed part
 * begins. Between beginRead and flush (or endRead) the buffer is filled through getSink.
 */
public final class ResponseBuffer {

    private ByteBuffer buffer;
    private int offset;
    private boolean reading;

    public ResponseBuffer(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
        buffer.flip();
    }

    /** A view of the unsent bytes; consuming it leaves them for the client. */
    public ByteBuffer getBuffer() {
        return buffer.duplicate();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** The unsent bytes from offset on; reading them moves offset past them. */
    public InputStream getInputStream() {
        if (offset < buffer.position()) {
            offset = buffer.position();
        }
        return new InputStream() {
            @Override
            public int read() {
                return offset < buffer.limit() ? buffer.get(offset++) & 0xff : -1;
            }

            @Override
            public int available() {
                return Math.max(0, buffer.limit() - offset);
            }
        };
    }

    /** Makes room for size more bytes beside those unsent. */
    public void reserve(int size) {
        int pending = remaining();
        if (buffer.capacity() - pending < size) {
            ByteBuffer larger = ByteBuffer.allocate(pending + size);
            if (reading) {
                buffer.flip();
            }
            offset -= buffer.position();
            larger.put(buffer);
            buffer = larger;
            if (!reading) {
                buffer.flip();
            }
        }
    }

    /** The bytes not yet sent. */
    public int remaining() {
        return reading ? buffer.position() : buffer.remaining();
    }

    /**
     * Starts filling the buffer afresh: bytes not yet sent are dropped (a response answered from
     * the cache drops the origin's).
     */
    public void beginRead() {
        if (!reading) {
            buffer.clear();
            offset = 0;
            reading = true;
        }
    }

    /** Where a read puts its bytes, between beginRead and flush. */
    public ByteBuffer getSink() {
        return buffer;
    }

    /** The bytes read become unsent bytes. */
    public void flush() {
        if (reading) {
            buffer.flip();
            reading = false;
        }
    }

    public void endRead() {
        flush();
    }
}
