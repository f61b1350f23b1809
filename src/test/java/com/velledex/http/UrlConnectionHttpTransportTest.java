package com.velledex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UrlConnectionHttpTransportTest {

    private HttpServer server;
    private final UrlConnectionHttpTransport transport = new UrlConnectionHttpTransport();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes method, query, content type and body, with a header of its own.
        server.createContext("/echo", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            exchange.getResponseHeaders().add("agentGuid", "guid-1");
            reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + exchange.getRequestHeaders().getFirst("ownerGuid") + " "
                    + new String(body, StandardCharsets.UTF_8));
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "no such agent"));
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo?from=moved");
            reply(exchange, 302, "");
        });
        server.start();
        transport.connect("http", "127.0.0.1", server.getAddress().getPort(), "/", null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postSendsBodyAndHeadersAndReadsTheResponse() throws Exception {
        HttpRequest request = new HttpRequest("POST", "/echo?method=postStats", "HTTP/1.1");
        request.getHeaders().addHeader("ownerGuid", "owner-1");
        byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
        request.setBody(body);

        ResponseModel response = transport.execute(request, 5000, 0, body.length, null);

        assertEquals(200, response.line.statusCode);
        assertEquals("guid-1", response.getHeaders().toMap().get("Agentguid"));
        // With a body and no type of its own the request goes out as text/html.
        assertEquals("POST method=postStats text/html; charset=utf-8 owner-1 payload", text(response));
    }

    @Test
    public void errorStatusKeepsItsBody() throws Exception {
        ResponseModel response = transport.execute(new HttpRequest("GET", "/missing", "HTTP/1.1"), 5000, 0, 0, null);

        assertEquals(404, response.line.statusCode);
        assertEquals("no such agent", text(response));
    }

    @Test
    public void redirectsAreFollowedUnlessTheOptionSaysNo() throws Exception {
        ResponseModel followed = transport.execute(new HttpRequest("GET", "/moved", "HTTP/1.1"), 5000, 0, 0, null);
        assertEquals(200, followed.line.statusCode);
        assertEquals("GET from=moved null null ", text(followed));

        ResponseModel kept = transport.execute(new HttpRequest("GET", "/moved", "HTTP/1.1"), 5000,
                HttpTransport.TransportOption.NO_AUTO_REDIRECT.mask, 0, null);
        assertEquals(302, kept.line.statusCode);
    }

    @Test
    public void noResponseAfterEveryTryIsATimeout() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        transport.connect("http", "127.0.0.1", closedPort, "/", null);
        try {
            transport.execute(new HttpRequest("GET", "/echo", "HTTP/1.1"), 2000, 0, 0, null);
            fail("answered without a server");
        } catch (TimeoutException expected) {
            // all three tries failed to connect
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static String text(ResponseModel response) {
        ByteBuffer body = response.getBody();
        byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
