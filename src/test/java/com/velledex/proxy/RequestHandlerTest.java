package com.velledex.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.cache.ResponseCache;
import com.velledex.http.HttpRequest;
import com.velledex.http.ResponseModel;
import com.velledex.proxy.ProxyContext.Settings.ValidationMode;
import com.velledex.proxy.info.RequestInfo;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequestHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AtomicInteger originHits = new AtomicInteger();
    private final ProxyTestContext context = new ProxyTestContext();
    private final Account account = new Account(5, "http://127.0.0.1/", null, 0, false);
    private HttpServer origin;
    private RequestInfo get;

    @Before
    public void setUp() throws Exception {
        AppDirectories.CACHE_DIR.setPath(tmp.newFolder("cache").getPath());
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", ex -> {
            originHits.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        origin.start();
        get = request("GET");
    }

    @After
    public void tearDown() {
        origin.stop(0);
        AppDirectories.CACHE_DIR.setPath(null);
    }

    private RequestInfo request(String method) {
        return new RequestInfo(new HttpRequest(method, "http://127.0.0.1:" + origin.getAddress().getPort() + "/page",
                "HTTP/1.1"), "com.example.app");
    }

    /** Stores the entry as the cache keeps it: body in the data file, header block beside it. */
    private File store(RequestInfo request, String headers, String body) throws Exception {
        String key = new ResponseCache(account, request.method, request.httpRequest, account.getId(), null).toString();
        File data = new File(tmp.getRoot(), "cache/5/main/" + key);
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), body.getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(data.getPath() + ".responseheaders").toPath(), headers.getBytes(StandardCharsets.ISO_8859_1));
        return data;
    }

    private static String body(ResponseModel response) {
        return StandardCharsets.ISO_8859_1.decode(response.getBody()).toString();
    }

    @Test
    public void aCachedResponseIsLoadedOnceFromTheAccountsCacheWithoutReachingTheOrigin() throws Exception {
        File data = store(get, "HTTP/1.1 200 OK\r\nETag: \"v1\"\r\nContent-Length: 6\r\n\r\n", "cached");
        RequestHandler.CachedResponseLoader loader = new RequestHandler.CachedResponseLoader(account, null, get);

        ResponseModel response = loader.getResponse(context.getCacheKey());
        assertEquals(200, response.line.statusCode);
        assertEquals("\"v1\"", response.getHeaders().toMap().get("ETag"));
        assertEquals("cached", body(response));
        data.delete();
        assertSame(response, loader.getResponse(context.getCacheKey()));
        assertEquals(0, originHits.get());
    }

    @Test
    public void aMissingEntryFailsAndIsTriedAgainAndHeadLoadsNoBody() throws Exception {
        RequestHandler.CachedResponseLoader loader = new RequestHandler.CachedResponseLoader(account, null, get);
        try {
            loader.getResponse(context.getCacheKey());
            fail();
        } catch (AgentNotFoundException expected) {
            assertEquals("No cached response", expected.getMessage());
        }
        store(get, "HTTP/1.1 200 OK\r\n\r\n", "late");
        assertEquals("late", body(loader.getResponse(context.getCacheKey())));

        RequestInfo head = request("HEAD");
        store(head, "HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\n", "body");
        ResponseModel headResponse = new RequestHandler.CachedResponseLoader(account, null, head)
                .getResponse(context.getCacheKey());
        assertEquals("4", headResponse.getHeaders().toMap().get("Content-Length"));
        assertEquals(0, headResponse.getBody().remaining());
    }

    @Test
    public void anUnreadableEntryCountsAsMissing() throws Exception {
        store(get, "not a status line\r\n\r\n", "x");
        try {
            new RequestHandler.CachedResponseLoader(account, null, get).getResponse(context.getCacheKey());
            fail();
        } catch (AgentNotFoundException expected) {
            assertEquals("No cached response", expected.getMessage());
        }
    }

    private String createFails(Account account, RequestInfo request) throws Exception {
        try {
            RequestHandler.create(account, null, request, context, null);
            fail();
            return null;
        } catch (AgentNotFoundException expected) {
            return expected.getMessage();
        }
    }

    @Test
    public void validationRejectsARequestAndAValidOneFindsNoTransforms() throws Exception {
        assertEquals("Not answered from the cache: POST", createFails(account, request("POST")));
        assertEquals("No account for the request", createFails(null, get));

        // With no transform to run, the handler is never made, even for a request that passes.
        assertEquals("No transforms available for request: " + get, createFails(account, get));
        context.settings.validationMode = ValidationMode.NONE;
        assertEquals("No transforms available for request: " + request("POST"), createFails(account, request("POST")));
    }
}
