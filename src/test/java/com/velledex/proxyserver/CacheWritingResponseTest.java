package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velledex.common.data.account.Account;
import com.velledex.http.HttpRequest;
import com.velledex.http.message.ResponseInfo;
import com.velledex.proxy.DiskProxyContext;
import com.velledex.proxy.cache.CacheKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CacheWritingResponseTest {

    @Test
    public void malformedChunkSizeFails() throws Exception {
        DiskProxyContext cache = new DiskProxyContext(new CacheKey("main"), new Account(0, null, "", 0, false), null, null);
        CacheWritingResponse writer = new CacheWritingResponse(new HttpRequest("GET", "/a", "HTTP/1.1"),
                new ResponseInfo(), cache, 7L);
        ResponseBuffer session = new ResponseBuffer(1024);
        session.beginRead();
        session.getSink().put("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nhello\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        session.flush();
        try {
            writer.processResponse(20, session);
            fail();
        } catch (IOException expected) {
            assertEquals("Can't parse chunk length", expected.getMessage());
        }
    }
}
