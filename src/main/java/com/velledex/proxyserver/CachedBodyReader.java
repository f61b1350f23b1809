/*
 * Streams a cached response into a ResponseBuffer in two phases: first the raw header bytes
 * through readRaw, then body bytes through readBody at a running offset. serve reads only when the
 * session has nothing pending, advances the phase flags, and reports each call's byte count
 * through onBytesServed. Every serve call made after both phases have ended invokes onComplete.
 * onFinish closes the cache handle of the entry.
 */
package com.velledex.proxyserver;

import com.velledex.http.HttpRequest;
import com.velledex.proxy.ProxyContext;
import com.velledex.proxy.ProxyResponse;
import com.velledex.proxy.ReadResult;
import com.velledex.settings.Callback;
import com.velledex.settings.logging.LoggerProvider;

import org.slf4j.Logger;

public class CachedBodyReader implements ResponseProvider.BodySource {
    protected static final Logger logger =
            LoggerProvider.INSTANCE.getLogger(CachedBodyReader.class.getSimpleName());

    public CachedBodyReader(ProxyContext cache, HttpRequest request, ProxyResponse entry,
            Callback<Void> onComplete, Callback<Long> onBytesServed)
    {
        this.cache = cache;
        this.request = request;
        this.entry = entry;
        cacheHandleHex = Long.toHexString(entry.cacheHandle);
        this.onComplete = onComplete;
        this.onBytesServed = onBytesServed;
    }

    /**
     * Adds up header bytes read. It appears only in log output, while all reads use
     * entry.cacheHandle.
     */
    protected long cacheHandle;
    /**
     * Offset into the cached body for the next readBody call. It grows by each read.
     */
    protected long bodyOffset;
    protected long bytesServed;
    protected boolean inHeaderPhase = true;
    protected boolean inBodyPhase = true;
    protected ProxyContext cache;
    protected HttpRequest request;
    protected ProxyResponse entry;
    protected String cacheHandleHex;
    protected final Callback<Void> onComplete;
    protected final Callback<Long> onBytesServed;

    @Override
    public final boolean hasBody() {
        return true;
    }

    @Override
    public final long serve(ResponseBuffer session) {
        // Ensures 8 KiB of space, which matches the short-read threshold used for headers.
        session.reserve(1024 * 8);
        int remaining = session.remaining();

        long byteCount = 0;
        // A read is attempted only when the session has no bytes left over; otherwise the call
        // returns 0 and only the callbacks run.
        if (remaining == 0) {
            session.beginRead();

            if (inHeaderPhase) {
                ReadResult result = cache.readRaw(entry.cacheHandle, "All_raw_CRLF", session.getSink());
                session.flush();

                byteCount += result.bytesRead;
                cacheHandle += result.bytesRead;
                bytesServed += result.bytesRead;

                if (logger.isDebugEnabled()) {
                    logger.debug("Served headers " + cacheHandle + " cacheHandle: " + cacheHandleHex);
                }

                // a short read means the headers are done
                if (result.bytesRead < 1024 * 8) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Served headers *complete* cacheHandle: " + cacheHandleHex);
                    }

                    inHeaderPhase = false;
                }

            } else if (inBodyPhase) {
                // The offset is narrowed to int for the cache call.
                ReadResult result = cache.readBody(entry.cacheHandle,(int) bodyOffset, session.getSink());
                session.flush();

                byteCount += result.bytesRead;
                bodyOffset += result.bytesRead;
                bytesServed += result.bytesRead;

                cacheHandleHex = Long.toHexString(entry.cacheHandle);
                if (logger.isDebugEnabled()) {
                    logger.debug("Served body " + bodyOffset + " cacheHandle: " + cacheHandleHex );
                }

                // Only a zero-byte read ends the body phase. Reaching contentLength below is just
                // logged.
                if (result.bytesRead == 0) {
                    logger.debug("No more cached bytes left cacheHandle: " + cacheHandleHex);
                    inBodyPhase = false;
                }

                if (bodyOffset >= entry.contentLength) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Served body *complete* cacheHandle: " + cacheHandleHex);
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug("Cached object size: " + entry.contentLength +" cacheHandle: " + cacheHandleHex);
                    }
                }
            }

            session.endRead();
        }

        // Both flags stay false once set, so onComplete fires again on each later call.
        if (!inHeaderPhase && !inBodyPhase) {
            if (onComplete != null) {
                onComplete.callback(null);
            }
        }
        // Runs on every call, including calls that served 0 bytes.
        if (onBytesServed != null) {
            onBytesServed.callback(Long.valueOf(byteCount));
        }

        return byteCount;
    }

    @Override
    public final long getBytesServed() {
        return bytesServed;
    }

    @Override
    public final long getContentLength() {
        return entry.contentLength;
    }

    @Override
    public final void onFinish(int status) {
        if (logger.isInfoEnabled()) {
            logger.info("Closing cache: " + Long.toHexString(entry.cacheHandle));
        }
        // Closes with the entry's stored content length and a true flag.
        cache.close(entry.cacheHandle, entry.contentLength, true);
    }


    @Override
    public final boolean isNetworkBacked() {
        return false;
    }
}
