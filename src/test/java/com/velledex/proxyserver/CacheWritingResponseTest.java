package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;
import com.velledex.http.message.ResponseInfo;
import com.velledex.proxy.AccountPolicy;
import com.velledex.proxy.ProxyContext;
import com.velledex.proxy.ProxyResponse;
import com.velledex.proxy.ReadResult;
import com.velledex.proxy.cache.CacheKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CacheWritingResponseTest {

    /** Keeps what is written to one entry. */
    static final class Entry implements ProxyContext {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean committed;
        boolean cancelled;

        @Override
        public int write(long cacheHandle, ByteBuffer data) {
            int n = data.remaining();
            while (data.hasRemaining()) {
                body.write(data.get());
            }
            return n;
        }

        @Override
        public void commit(long cacheHandle) {
            committed = true;
        }

        @Override
        public void cancel(long cacheHandle) {
            cancelled = true;
        }

        @Override
        public void close(long cacheHandle, long bodyLength, boolean served) {
        }

        @Override
        public boolean isNoStore(ResponseModel response) {
            return "no-store".equals(response.getHeaders().toMap().get("Cache-Control"));
        }

        @Override
        public ReadResult readRaw(long cacheHandle, String part, ByteBuffer sink) {
            return put(STORED_HEADERS, 0, sink);
        }

        @Override
        public ReadResult readBody(long cacheHandle, int offset, ByteBuffer sink) {
            return put(STORED_BODY, offset, sink);
        }

        @Override
        public AccountPolicy getAccountPolicy() {
            return null;
        }

        @Override
        public Settings getSettings() {
            return null;
        }

        @Override
        public HttpHeaders getWriterOptions() {
            return null;
        }

        @Override
        public CacheKey getCacheKey() {
            return null;
        }

        @Override
        public Accounts getAccounts() {
            return null;
        }

        private static ReadResult put(String stored, int offset, ByteBuffer sink) {
            byte[] bytes = stored.substring(offset).getBytes(StandardCharsets.ISO_8859_1);
            sink.put(bytes);
            return new ReadResult(bytes.length);
        }
    }

    static final String STORED_HEADERS = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n";
    static final String STORED_BODY = "hello";

    private static String unsent(ResponseBuffer session) {
        ByteBuffer bytes = session.getBuffer();
        return StandardCharsets.ISO_8859_1.decode(bytes).toString();
    }

    private static ResponseBuffer arrived(String bytes) {
        ResponseBuffer session = new ResponseBuffer(1024);
        session.beginRead();
        session.getSink().put(bytes.getBytes(StandardCharsets.ISO_8859_1));
        session.flush();
        return session;
    }

    private static CacheWritingResponse response(Entry entry) {
        return new CacheWritingResponse(new HttpRequest("GET", "/a", "HTTP/1.1"), new ResponseInfo(), entry, 7L);
    }

    @Test
    public void chunkedBodyIsStoredDechunkedWithItsLength() throws Exception {
        Entry entry = new Entry();
        CacheWritingResponse writer = response(entry);
        String raw = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n";
        ResponseBuffer session = arrived(raw);
        writer.processResponse(20, session);

        assertEquals("hello world", entry.body.toString("ISO-8859-1"));
        assertTrue(entry.committed);
        assertNull(writer.response.getHeaders().getHeader(HttpHeaders.HeaderName.TRANSFER_ENCODING));
        assertEquals("11", writer.response.getHeaders().getHeader(HttpHeaders.HeaderName.CONTENT_LENGTH));
        // The client still gets every byte.
        assertEquals(raw.length(), session.remaining());
    }

    @Test
    public void noStoreResponseIsNotStored() throws Exception {
        Entry entry = new Entry();
        CacheWritingResponse writer = response(entry);
        writer.processResponse(20, arrived("HTTP/1.1 200 OK\r\nCache-Control: no-store\r\nContent-Length: 2\r\n\r\nhi"));
        writer.onFinish(200);

        assertEquals(0, entry.body.size());
        assertFalse(entry.committed);
        assertTrue(entry.cancelled);
    }

    @Test
    public void malformedChunkSizeFails() throws Exception {
        CacheWritingResponse writer = response(new Entry());
        try {
            writer.processResponse(20, arrived("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nhello\r\n"));
            fail();
        } catch (IOException expected) {
            assertEquals("Can't parse chunk length", expected.getMessage());
        }
    }

    @Test
    public void staleEntryIsRevalidatedAndA304ServesTheCachedEntry() throws Exception {
        HttpRequest request = new HttpRequest("GET", "/a", "HTTP/1.1");
        ProxyResponse cached = new ProxyResponse(null, true);
        cached.cacheHandle = 7L;
        cached.contentLength = 5;
        cached.validators = new ProxyResponse.Validators("\"v1\"", "Mon, 07 Dec 2026 10:00:00 GMT");
        final AtomicInteger notModified = new AtomicInteger();
        final AtomicInteger completed = new AtomicInteger();
        ValidatingCacheResponse validating = new ValidatingCacheResponse(request, new ResponseInfo(), new Entry(), cached,
                data -> completed.incrementAndGet(), null, data -> notModified.incrementAndGet());

        assertEquals("\"v1\"", request.getHeaders().toMap().get("If-None-Match"));
        assertEquals("Mon, 07 Dec 2026 10:00:00 GMT", request.getHeaders().toMap().get("If-Modified-Since"));

        ResponseBuffer session = arrived("HTTP/1.1 304 Not Modified\r\nETag: \"v1\"\r\n\r\n");
        validating.processResponse(20, session);
        assertEquals(1, notModified.get());
        // The origin's 304 is dropped; the client gets the stored header block, then the body.
        assertEquals(STORED_HEADERS, unsent(session));
        ResponseBuffer next = new ResponseBuffer(64);
        assertEquals(5, validating.serve(next));
        assertEquals(STORED_BODY, unsent(next));
        assertEquals(0, completed.get());
        validating.serve(new ResponseBuffer(64));
        assertEquals(1, completed.get());
    }
}
