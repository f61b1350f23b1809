package com.velledex.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;
import com.velledex.common.data.preferences.AgentPreferences;
import com.velledex.http.HttpRequest;
import com.velledex.network.UdpReaderTest;
import com.velledex.proxy.ProxyContext.Settings.WriteMode;
import com.velledex.proxy.info.RequestInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResponseFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final AtomicInteger originHits = new AtomicInteger();
    private final ProxyTestContext context = new ProxyTestContext();
    private HttpServer origin;
    private String base;

    @Before
    public void setUp() throws Exception {
        UdpReaderTest.loadConfig(tmp);
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", ex -> {
            originHits.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
        String yaml = "global:\n"
                + "  stubbedRequests:\n"
                + "    - path: /stubbed\n"
                + "      response: {statusCode: 200, reason: OK, headers: {Content-Type: text/plain}, body: stubbed}\n"
                + "    - path: /empty\n"
                + "    - path: /unfilled\n"
                + "      response: {body: 'hello ${NAME}'}\n"
                + "  chromeDataCompressionProxyCanaryStubs:\n"
                + "    - path: /canary\n"
                + "      method: GET\n"
                + "      response: {statusCode: 200, body: OK}\n";
        assertTrue(MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void tearDown() {
        origin.stop(0);
        MoboConfigInstance.reset();
    }

    private RequestInfo request(String method, String path) {
        return new RequestInfo(new HttpRequest(method, base + path, "HTTP/1.1"), "com.example.app");
    }

    private String answer(RequestInfo request, RequestResponseConfig config) {
        ProxyResponse response = ResponseFactory.buildResponse(request, config, context, new AgentPreferences());
        assertTrue(response.handled);
        return StandardCharsets.ISO_8859_1.decode(response.output).toString();
    }

    @Test
    public void requestsTheConfigDoesNotNameAreNotStubbed() {
        assertNull(ResponseFactory.getStubbedRequestConfig(request("GET", "/other")));
        assertNull(ResponseFactory.getCompressionProxyCanaryConfig(request("POST", "/canary")));
    }

    @Test
    public void aStubWithoutAUsableResponseGetsTheNotFoundError() {
        String notFound = "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: 24\r\n"
                + "Connection: keep-alive\r\n\r\nCANNED_RESPONSE_NOTFOUND";
        RequestInfo empty = request("GET", "/empty");
        assertEquals(notFound, answer(empty, ResponseFactory.getStubbedRequestConfig(empty)));
        // ${NAME} has no value, so the response cannot be built.
        RequestInfo unfilled = request("GET", "/unfilled");
        assertEquals(notFound, answer(unfilled, ResponseFactory.getStubbedRequestConfig(unfilled)));
    }

    @Test
    public void headGetsTheLengthButNoBodyAndCloseModeClosesTheConnection() {
        context.settings.writeMode = WriteMode.CLOSE;
        context.writerOptions.addHeader("Via", "1.1 proxy");
        RequestInfo head = request("HEAD", "/stubbed");
        assertEquals("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 7\r\nVia: 1.1 proxy\r\n"
                + "Connection: close\r\n\r\n", answer(head, ResponseFactory.getStubbedRequestConfig(head)));
    }
}
