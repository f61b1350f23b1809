/*
 * Revalidates a cached entry: it adds the entry's validators to the outgoing request, then either
 * keeps writing the fresh response into the cache or, on 304, serves the cached copy.
 * CacheWritingResponse handles the network response. onHeaders detects 304, creates a
 * CachedBodyReader and sets serveFromCache, and the next processResponse starts serving from it.
 * The BodySource methods delegate to that reader and return 0 or false until a 304 has arrived.
 */
package com.velledex.proxyserver;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.message.ResponseInfo;
import com.velledex.http.ResponseModel;
import com.velledex.proxy.ProxyContext;
import com.velledex.proxy.ProxyResponse;
import com.velledex.settings.Callback;

import java.io.IOException;
import java.text.ParseException;

public final class ValidatingCacheResponse extends CacheWritingResponse implements ResponseProvider.BodySource {

    public ValidatingCacheResponse(HttpRequest request, ResponseInfo responseInfo, ProxyContext cache, ProxyResponse cacheEntry,
            Callback<Void> onComplete, Callback<Long> onBytesServed, Callback<Void> onNotModified)
    {
        super(request, responseInfo, cache, cacheEntry.cacheHandle);
        this.cacheEntry = cacheEntry;
        
        // Without validators the request goes out unconditional, so a 304 is not expected.
        if (cacheEntry.validators != null) {
            if (cacheEntry.validators.etag != null) {
                // The cached ETag becomes If-None-Match, and the cached Last-Modified value
                // becomes If-Modified-Since.
                request.getHeaders().addHeader(HttpHeaders.HeaderName.IF_NONE_MATCH.toString(), cacheEntry.validators.etag);
                if (logger.isDebugEnabled()) {
                    logger.debug("Added IF_NONE_MATCH validator: " + request.line.uri);
                }
            }
            if (cacheEntry.validators.lastModified != null) {
                request.getHeaders().addHeader(HttpHeaders.HeaderName.IF_MODIFIED_SINCE.toString(), cacheEntry.validators.lastModified);
                if (logger.isDebugEnabled()) {
                    logger.debug("Added IF_MODIFIED_SINCE validator: " + request.line.uri);
                }
            }
        }

        this.onComplete = onComplete;
        this.onBytesServed = onBytesServed;
        this.onNotModified = onNotModified;
    }

    protected ProxyResponse cacheEntry;
    protected boolean serveFromCache;
    protected CachedBodyReader cachedBodyReader;
    protected final Callback<Void> onComplete;
    protected final Callback<Long> onBytesServed;
    protected final Callback<Void> onNotModified;


    @Override
    public final void processResponse(int status, ResponseBuffer session) throws IOException, ParseException {
        super.processResponse(status, session);
        // The flag is cleared so that only the first processResponse after a 304 starts serving.
        // Later data is pulled through serve.
        if (serveFromCache) {
            serveFromCache = false;
            session.beginRead();
            cachedBodyReader.serve(session);
        }
    }


    @Override
    public final void onHeaders(ResponseModel model) {
        super.onHeaders(model);

        // On 304 the cached headers and body replace the network response. onNotModified lets the
        // caller react before serving starts.
        if (model.line.statusCode == 304) {
            cachedBodyReader = new CachedBodyReader(cache,request, cacheEntry,
                    onComplete, onBytesServed);
            serveFromCache = true;
            if (onNotModified != null) {
                onNotModified.callback(null);
            }
        }
    }

    //
    //  -- BodySource --
    //

    @Override
    public final boolean hasBody() {
        // False until a 304 has created the reader.
        return cachedBodyReader != null && cachedBodyReader.hasBody();
    }

    @Override
    public final long serve(ResponseBuffer session) {
        // Before a 304 there is nothing cached to serve, so 0 bytes are reported.
        if (cachedBodyReader == null) {
            return 0;
        }
        return cachedBodyReader.serve(session);
    }
    
    @Override
    public final long getContentLength() {
        if (cachedBodyReader == null) {
            return 0;
        }
        return cachedBodyReader.getContentLength();
    }

    @Override
    public final long getBytesServed() {
        if (cachedBodyReader == null) {
            return 0;
        }
        return cachedBodyReader.getBytesServed();
    }

    @Override
    public final boolean isNetworkBacked() {
        return true;
    }

}
