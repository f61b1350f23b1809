package com.velledex.proxyserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velledex.cache.ThreadedCacheUsage;
import com.velledex.cache.manager.AccountManagerImpl;
import com.velledex.common.account.store.AccountListStore;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.cache.ResponseCache;
import com.velledex.common.storage.datasource.CacheUsageDataSourceFactoryImpl;
import com.velledex.common.storage.datasource.DatabaseFactory;
import com.velledex.common.storage.datasource.schema.CacheUsageSchemaFactory;
import com.velledex.connector.ConnectorConfig;
import com.velledex.connector.SocketProtector;
import com.velledex.connector.TcpConnector;
import com.velledex.http.HttpRequest;
import com.velledex.network.UdpReaderTest;
import com.velledex.proxy.bandwidth.BandwidthEstimator;
import com.velledex.settings.paths.AppDirectories;
import com.velledex.util.pair.DirectoryReaderFactory;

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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The connector's port as the local HTTP proxy, its connections made by the RequestManager. */
@RunWith(RobolectricTestRunner.class)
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
    private final AccountListStore accountStore = new AccountListStore();
    private final AccountManagerImpl accountManager = new AccountManagerImpl(accountStore);
    private final Account reserved = accountManager.getNonMobolizedAccount();
    private final BandwidthEstimator estimator = new BandwidthEstimator(null);
    private ThreadedCacheUsage usage;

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
        ForegroundAppHandler platform = (ForegroundAppHandler) Proxy.newProxyInstance(
                ForegroundAppHandler.class.getClassLoader(), new Class<?>[] {ForegroundAppHandler.class},
                (proxy, method, args) -> method.getName().equals("isAllowed") ? Boolean.TRUE
                        : method.getName().equals("getActivityStats") ? UdpReaderTest.answering(ActivityStats.class, name -> -1)
                        : null);
        usage = new ThreadedCacheUsage(new DirectoryReaderFactory() { },
                new CacheUsageDataSourceFactoryImpl(new DatabaseFactory(RuntimeEnvironment.getApplication(),
                        new CacheUsageSchemaFactory(), null)).getDataSource());
        reserved.cacheLimitMB = 1;
        RequestManager requestManager = new RequestManager(protector, null, platform, null, null, null, null, null, null,
                null, null, usage, accountManager, estimator);
        connector = new TcpConnector(new ConnectorConfig("127.0.0.1", proxyPort, requestManager));
        connector.start(null, platform, protector);
    }

    @After
    public void tearDown() {
        connector.shutdown();
        usage.close();
        origin.stop(0);
        MoboConfigInstance.reset();
        AppDirectories.CACHE_DIR.setPath(null);
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String validator = ex.getRequestHeaders().getFirst("If-None-Match");
        originHits.add(path + (validator == null ? "" : " " + validator));
        byte[] body = ("body of " + path).getBytes(StandardCharsets.ISO_8859_1);
        if (path.equals("/slow")) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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
        return stored(reserved, path);
    }

    private File stored(Account account, String path) {
        String key = new ResponseCache(account, "GET", new HttpRequest("GET", base + path, "HTTP/1.1"),
                account.getId(), null).toString();
        return new File(AppDirectories.CACHE_DIR.getPath(), account.uid + "/main/" + key);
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

    @Test
    public void storedEntriesAreCountedInTheAccountsCacheUsageAndTrimmedPastItsLimit() throws Exception {
        get("/fresh");
        usage.close();
        assertEquals("body of /fresh".length(), usage.getAccountUsage(reserved));
        assertEquals(1, usage.getUsageData().getUsage(reserved.uid));

        // no room left: the next write trims the account's entries
        reserved.cacheLimitMB = 0;
        get("/other");
        usage.close();
        assertFalse(stored("/fresh").exists());
        assertFalse(stored("/other").exists());
        assertEquals(0, usage.getAccountUsage(reserved));
    }

    @Test
    public void transfersFromTheOriginFeedTheBandwidthEstimate() throws Exception {
        String answer = get("/slow");
        // the origin took at least 100 ms for the whole answer
        assertTrue(estimator.getAverage() > 0);
        assertTrue(estimator.getAverage() <= answer.length() * 8.0 / 100);
    }

    @Test
    public void aRequestIsStoredUnderTheConfiguredAccountItsHostMatches() throws Exception {
        Account site = new Account(5, base + "/", "", 0, false);
        site.cacheLimitMB = 1;
        accountStore.setAccounts(new Account[] {site});
        get("/fresh");
        usage.close();
        assertTrue(stored(site, "/fresh").exists());
        assertFalse(stored("/fresh").exists());
        assertEquals("body of /fresh".length(), usage.getAccountUsage(site));
        assertEquals(-1, usage.getAccountUsage(reserved));
    }
}
