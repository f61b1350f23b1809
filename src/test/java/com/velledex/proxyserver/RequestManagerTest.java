package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velledex.cache.manager.AccountManagerImpl;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.cache.ResponseCache;
import com.velledex.connector.ConnectorConfig;
import com.velledex.connector.SocketProtector;
import com.velledex.connector.TcpConnector;
import com.velledex.http.HttpRequest;
import com.velledex.network.UdpReaderTest;
import com.velledex.settings.paths.AppDirectories;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The connector's port as the local HTTP proxy, its connections made by the RequestManager. */
public class RequestManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The requests the origin got: path and If-None-Match. */
    private final List<String> originHits = new CopyOnWriteArrayList<>();
    private final List<Socket> protectedSockets = new CopyOnWriteArrayList<>();
    private HttpServer origin;
    private TcpConnector connector;
    private int proxyPort;
    private String base;

    @Before
    public void setUp() throws Exception {
        UdpReaderTest.loadConfig(tmp);
        AppDirectories.CACHE_DIR.setPath(tmp.newFolder("cache").getPath());
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/", this::answer);
        origin.start();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();

        SocketProtector protector = new SocketProtector() {
            public boolean protectSocket(Socket socket) {
                return protectedSockets.add(socket);
            }
            public SocketChannel createChannel() throws IOException {
                SocketChannel channel = SocketChannel.open();
                protectSocket(channel.socket());
                channel.configureBlocking(false);
                return channel;
            }
            public DatagramChannel createDatagramChannel(boolean blocking) {
                return null;
            }
            public void close(Channel channel) {
                try {
                    channel.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            public void close(DatagramChannel channel) {
                close((Channel) channel);
            }
        };
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyPort = free.getLocalPort();
        }
        RequestManager requestManager = new RequestManager(protector, null, null, null, null, null, null, null, null,
                null, null);
        ForegroundAppHandler platform = (ForegroundAppHandler) Proxy.newProxyInstance(
                ForegroundAppHandler.class.getClassLoader(), new Class<?>[] {ForegroundAppHandler.class},
                (proxy, method, args) -> method.getName().equals("isAllowed") ? Boolean.TRUE : null);
        connector = new TcpConnector(new ConnectorConfig("127.0.0.1", proxyPort, requestManager));
        connector.start(null, platform, protector);
    }

    @After
    public void tearDown() {
        connector.shutdown();
        origin.stop(0);
        MoboConfigInstance.reset();
        AppDirectories.CACHE_DIR.setPath(null);
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String validator = ex.getRequestHeaders().getFirst("If-None-Match");
        originHits.add(path + (validator == null ? "" : " " + validator));
        byte[] body = ("body of " + path).getBytes(StandardCharsets.ISO_8859_1);
        if (path.equals("/stale")) {
            ex.getResponseHeaders().add("Cache-Control", "max-age=0");
            ex.getResponseHeaders().add("ETag", "\"v1\"");
            if ("\"v1\"".equals(validator)) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
        } else {
            ex.getResponseHeaders().add("Cache-Control", path.equals("/nostore") ? "no-store" : "max-age=60");
        }
        // The chunked path gets no length, so its body goes in chunks.
        ex.sendResponseHeaders(200, path.equals("/chunked") ? 0 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A GET sent to the proxy, and all it answered until it closed. */
    private String get(String path) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("GET " + base + path + " HTTP/1.1\r\nHost: 127.0.0.1:"
                    + origin.getAddress().getPort() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            return answer.toString("ISO-8859-1");
        }
    }

    private File stored(String path) {
        Account account = new AccountManagerImpl().getNonMobolizedAccount();
        String key = new ResponseCache(account, "GET", new HttpRequest("GET", base + path, "HTTP/1.1"),
                account.getId(), null).toString();
        return new File(AppDirectories.CACHE_DIR.getPath(), "0/main/" + key);
    }

    @Test
    public void getsAreStoredServedFromTheCacheRevalidatedAndChunkedBodiesStoredDechunked() throws Exception {
        assertTrue(get("/fresh").endsWith("\r\n\r\nbody of /fresh"));
        String again = get("/fresh");
        assertTrue(again.startsWith("HTTP/1.1 200") && again.endsWith("\r\n\r\nbody of /fresh"));
        assertEquals(1, originHits.size());
        assertFalse(protectedSockets.isEmpty());

        get("/stale");
        String revalidated = get("/stale");
        assertTrue(revalidated, revalidated.startsWith("HTTP/1.1 200") && revalidated.endsWith("\r\n\r\nbody of /stale"));
        assertTrue(originHits.contains("/stale \"v1\""));

        get("/nostore");
        assertTrue(get("/nostore").endsWith("body of /nostore"));
        assertEquals(2, originHits.stream().filter("/nostore"::equals).count());
        assertFalse(stored("/nostore").exists());

        assertTrue(get("/chunked").toLowerCase(Locale.ROOT).contains("transfer-encoding: chunked"));
        assertEquals("body of /chunked", new String(Files.readAllBytes(stored("/chunked").toPath()),
                StandardCharsets.ISO_8859_1));
        String fromCache = get("/chunked");
        assertTrue(fromCache, fromCache.contains("Content-Length: 16") && fromCache.endsWith("\r\n\r\nbody of /chunked"));
        assertEquals(1, originHits.stream().filter("/chunked"::equals).count());
    }

    @Test
    public void stubbedAndCanaryRequestsAreAnsweredFromTheConfigAndMalformedOnesClosed() throws Exception {
        String yaml = "global:\n"
                + "  stubbedRequests:\n"
                + "    - path: /stubbed\n"
                + "      response: {statusCode: 200, reason: OK, body: stubbed}\n"
                + "  chromeDataCompressionProxyCanaryStubs:\n"
                + "    - path: /canary\n"
                + "      method: GET\n"
                + "      response: {statusCode: 200, body: OK}\n";
        assertTrue(MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nstubbed", get("/stubbed"));
        assertTrue(get("/canary").endsWith("\r\n\r\nOK"));

        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyPort)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("not http\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(-1, socket.getInputStream().read());
        }
        assertTrue(originHits.isEmpty());
    }
}
