/*
 * Copies an upstream response body into a cache entry, identified by cacheHandle, while the
 * response is processed, then commits or cancels that entry. processResponse hands either the
 * fully buffered body or body bytes that followed the headers to writeBody. writeBody appends
 * plain bodies directly and decodes chunked ones through writeChunk and readChunkLength, carrying
 * chunkRemaining across calls. onHeaders asks the cache whether to store, onRequestComplete
 * rewrites the length headers and commits, and onFinish cancels or closes the entry. Once a close,
 * or a successful cancel, has set finished, onFinish and commitCache no longer touch the cache.
 */
package com.velledex.proxyserver;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.message.ResponseInfo;
import com.velledex.http.ResponseModel;
import com.velledex.http.util.ContentLengthParser;
import com.velledex.proxy.ProxyContext;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;

public class CacheWritingResponse extends AbstractResponse {
    public CacheWritingResponse(HttpRequest request, ResponseInfo responseInfo, ProxyContext cache, long cacheHandle) {
        super(request, responseInfo);
        this.cache = cache;
        this.cacheHandle = cacheHandle;
    }
    
    
    protected ProxyContext cache;
    protected long cacheHandle;
    protected boolean noStore = false;
    protected long bodyLength = 0;
    /**
     * Chunk decoding state: -1 means the next bytes are a chunk-size line, a positive value is the
     * number of data bytes left in the current chunk, and 0 means the data is done and a CRLF is
     * expected.
     */
    protected int chunkRemaining = -1;
    /**
     * Collects the bytes of one chunk-size line. It is reset at the start of each line.
     */
    protected ByteArrayOutputStream chunkLineBuffer = new ByteArrayOutputStream();
    
    
    @Override
    public void processResponse(int status, ResponseBuffer session) throws IOException, ParseException {
        // For a no-store response, nothing is written to the cache; the response is handed to the
        // superclass only in pass-through mode.
        if (noStore) {
            if (isPassThrough()) {
                super.processResponse(status, session);
            } else {
                logger.debug("Skip processing, response is no-store");
            }
            return;
        } else {
            if (response.isBodyBuffered()) {
                // full response buffered
                writeBody(session.getBuffer());
                // Marks the session buffer as fully consumed after its contents were written.
                session.setOffset(0);
            } else {
                // partial response
                InputStream inputStream = session.getInputStream();
                if (inputStream == null) {
                    throw new IOException("Can't parse headers");
                }
                response.parse(inputStream, responseInfo, logger, null, this);
                // Bytes already read past the headers are written only if the response is still
                // storable after parsing.
                if (!noStore && inputStream.available() > 0) {
                    // if body started in the header buffer - process it
                    ByteBuffer buf = session.getBuffer();
                    // Skips the header bytes so that only the body part of the buffer reaches
                    // writeBody.
                    buf.position(session.getOffset());
                    writeBody(buf);
                    session.setOffset(0);
                }
            }
        }
        finishResponse(status, session);
    }
    
    
    private void writeBody(ByteBuffer buf) throws IOException {
        // chunkRemaining >= 0 keeps chunked decoding going even for calls that arrive in the
        // middle of a chunk.
        if (chunkRemaining >= 0 || response.isChunked()) {
            while (buf.remaining() > 0) {
                writeChunk(buf);
            }
        } else {
            bodyLength += buf.remaining();
            cache.write(cacheHandle, buf);
            // A non-chunked body is complete once the bytes seen reach the expected length.
            if (bodyLength >= responseInfo.expectedLength) {
                onRequestComplete(response, responseInfo.contentLength);
            }
        }
    }
    
    
    /**
     * Does one decoding step per call. For example, given "5\r\nhello\r\n0\r\n\r\n", the first
     * call reads 5 and writes "hello". The second consumes the CRLF and sets -1. The third reads
     * 0, skips the rest of the buffer and completes the request.
     */
    private void writeChunk(ByteBuffer buf) throws IOException {
        if (chunkRemaining < 0) {
            chunkRemaining = readChunkLength(buf);
            if (chunkRemaining == 0) {
                // this was a last chunk
                buf.position(buf.limit());
                onRequestComplete(response, responseInfo.contentLength);
                return;
            }
        } else if (chunkRemaining == 0) {
            // Both bytes must be CR then LF, with the LF in the same buffer; otherwise the stream
            // is rejected.
            if (buf.get() == '\r' && buf.remaining() > 0 && buf.get() == '\n') {
                chunkRemaining = -1;
                return;
            }
            throw new IOException("Can't find chunk end");
        }
        // The strict comparison sends an exact fit (chunkRemaining equal to remaining) to the else
        // branch, so that chunkRemaining reaches 0 and the trailing CRLF is then expected.
        if (chunkRemaining > buf.remaining()) {
            // whole buffer can be written
            int written = buf.remaining();
            if (cache.write(cacheHandle, buf) != written) {
                throw new IOException("Can't write chunk");
            }
            chunkRemaining -= written;
            bodyLength += written;
        } else {
            // truncate buffer to the appropriate size
            int oldLimit = buf.limit();
            // Temporarily narrows the limit so the cache write stops at the chunk boundary. The
            // old limit is restored so later chunks in the buffer stay readable.
            buf.limit(buf.position() + chunkRemaining);
            if (cache.write(cacheHandle, buf) != chunkRemaining) {
                throw new IOException("Can't write chunk");
            }
            buf.limit(oldLimit);
            bodyLength += chunkRemaining;
            chunkRemaining = 0;
        }
    }
    
    
    /**
     * Reads bytes up to CRLF and parses them as hexadecimal, so "1a" yields 26. The line must end
     * inside this buffer, or an IOException is thrown.
     */
    private int readChunkLength(ByteBuffer buf) throws IOException {
        chunkLineBuffer.reset();
        while (buf.hasRemaining()) {
            byte b = buf.get();
            if (b == '\r' && buf.remaining() > 0 && buf.get() == '\n') {
                try {
                    return Integer.parseInt(chunkLineBuffer.toString(), 16);
                } catch (NumberFormatException ex) {
                    throw new IOException("Can't parse chunk length");
                }
            } else {
                chunkLineBuffer.write(b);
            }
        }
        throw new IOException("Can't parse chunk length");
    }

    
    /**
     * Set once the cache entry has been closed, or successfully cancelled.
     */
    protected boolean finished;
    
    
    @Override
    public final void onFinish(int status) {
        super.onFinish(status);
        if (!finished) {
            if (noStore) {
                cancelCache();
            }
            closeCache();
        }
    }
    
    
    @Override
    public void onHeaders(ResponseModel response) {
        super.onHeaders(response);
        // The cache decides from the headers whether this response may be stored. That decision
        // drives every later write, commit or cancel.
        noStore = cache.isNoStore(response);
    }
    
    
    @Override
    public final void onRequestComplete(ResponseModel response, int contentLength) {
        super.onRequestComplete(response, contentLength);
        
        if (noStore) {
            cancelCache();
            closeCache();
            return;
        }
        
        if (response.isChunked()) {
            response.getHeaders().removeHeader(HttpHeaders.HeaderName.TRANSFER_ENCODING);
            if (logger.isDebugEnabled()) {
                logger.debug("HttpResponse.onBodyRead: 'Removed the Transfer-Encoding header'  cacheHandle: " +
                        Long.toHexString(cacheHandle));
            }
        }

        if (response.getHeaders().getHeader(HttpHeaders.HeaderName.CONTENT_LENGTH) == null) {
            response.getHeaders().setHeader(HttpHeaders.HeaderName.CONTENT_LENGTH, Long.toString(bodyLength));
            if (logger.isDebugEnabled()) {
                logger.debug("HttpResponse.onRequestComplete: 'Added Content-Length header'  Length: " + bodyLength + " cacheHandle: " +
                        Long.toHexString(cacheHandle));
            }
        }

        commitCache();
    }
    
    
    /**
     * Stores only when the expected length agrees with the Content-Length header. For example, 100
     * expected against a header of 100 commits, while 100 against 120 cancels. A non-positive
     * expected length skips the check, and an AgentNotFoundException from the parser leaves
     * shouldStore true.
     */
    private void commitCache() {
        if (finished) {
            return;
        }
        boolean shouldStore = true;
        int headerContentLength = 0;
        try {
            if (responseInfo.contentLength > 0) {
                headerContentLength = ContentLengthParser.parse(response.getHeaders());
                if (responseInfo.contentLength != headerContentLength) {
                    shouldStore = false;
                }
            }
        } catch (AgentNotFoundException ex) { }
        if (shouldStore) {
            cache.write(cacheHandle, response.getBody());
            cache.commit(cacheHandle);
            closeCache();
        } else {
            logger.warn("Avoiding putInCache, content-length=" + headerContentLength +
                    " actual body length=" + responseInfo.contentLength);
            cancelCache();
            closeCache();
        }
    }
    
    
    /**
     * finished is set only if the cancel call succeeds. A missing handle is logged, and the
     * following closeCache still marks the entry finished.
     */
    private void cancelCache() {
        if (logger.isInfoEnabled()) {
            logger.info("Cancelling cache write of " + cacheHandle);
        }
        try {
            cache.cancel(cacheHandle);
            finished = true;
        } catch (AgentNotFoundException ex) {
            logger.warn("Unable to find cache handle=" + cacheHandle);
        }
    }
    
    
    private void closeCache() {
        if (logger.isInfoEnabled()) {
            logger.info("Closing cache: " + Long.toHexString(cacheHandle) + " body size: " + bodyLength);
        }
        // The false flag differs from the true passed by the cache-reading side when it closes the
        // same kind of handle.
        cache.close(cacheHandle, bodyLength, false);
        finished = true;
    }


    @Override
    public final boolean isStorable() {
        return true;
    }
    
}
