package com.velledex.proxy.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheUsageStore;
import com.velledex.cache.blacklist.DomainBlacklist;
import com.velledex.cache.blacklist.DomainBlacklistStorageTest;
import com.velledex.cache.blacklist.DomainBlacklistUpdater;
import com.velledex.cacheengine.ApplicationNameToUidResolver;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactory;
import com.velledex.connector.ConnectorConfig;
import com.velledex.connector.SocketProtector;
import com.velledex.connector.TcpConnector;
import com.velledex.proxy.RestrictNetworkFilterTest;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.RequestManager;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The blocking job: the VPN's connector checks the host of each connection to its proxy port
 * through the manager; a request that passes gets the configured stub.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainBlacklistManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<String> decisionRequests = new LinkedBlockingQueue<>();
    private TcpConnector connector;
    private int proxyPort;

    @After
    public void stop() {
        if (connector != null) {
            connector.shutdown();
        }
    }

    @Test
    public void listedHostWaitsForTheDecisionThenIsRefusedOrPassesAndUnlistedPasses() throws Exception {
        RestrictNetworkFilterTest.config(tmp, "global:\n  blacklistConfig:\n    enabled: true\n"
                + "    enableRequestLevelBlacklist: true\n"
                + "  stubbedRequests:\n    - path: /page\n      response: {statusCode: 200, body: page}\n");

        SettingsStore settings = DomainBlacklistStorageTest.settings();
        settings.putBoolean(PreferenceKey.BLACKLIST_ENABLED, true);
        settings.put(PreferenceKey.BLACKLIST_LEVEL, 1 | 2);
        DomainBlacklistDataSourceFactory factory = DomainBlacklistStorageTest.dataSourceFactory();
        Map<String, Integer> listed = new HashMap<>();
        listed.put("malware.example", 1);
        listed.put("phishing.example", 2);
        listed.put("porn.example", 4);
        DomainBlacklistStorageTest.update(new DomainBlacklistUpdater(factory), "1", listed);

        DomainBlacklistManager manager = new DomainBlacklistManager(
                new ApplicationNameToUidResolver(RuntimeEnvironment.getApplication().getPackageManager()));
        manager.configure(settings, MoboConfigInstance.get(), new DomainBlacklist(factory.getDataSource(), settings));
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyPort = free.getLocalPort();
        }
        RequestManager requestManager = new RequestManager(new Protector(), null, new App(), null, null, null, null, null,
                null, null, null, null, new com.velledex.cache.manager.AccountManagerImpl(), null);
        connector = new TcpConnector(new ConnectorConfig("127.0.0.1", proxyPort, requestManager));
        connector.start(manager, new App(), new Protector());

        assertEquals("passed", outcome(open("www.unlisted.example"), 5000));
        // porn is not in the blocking level
        assertEquals("passed", outcome(open("porn.example"), 5000));

        try (Socket waiting = open("www.malware.example")) {
            assertEquals("www.malware.example", decisionRequests.poll(5, TimeUnit.SECONDS));
            assertNull(outcome(waiting, 300));
            connector.blockDomain(Integer.parseInt(decisionRequests.take()), "www.malware.example");
            assertEquals("blocked", outcome(waiting, 5000));
        }
        // decided: refused at once, without asking again
        assertEquals("blocked", outcome(open("www.malware.example"), 5000));

        try (Socket allowed = open("phishing.example")) {
            assertEquals("phishing.example", decisionRequests.poll(5, TimeUnit.SECONDS));
            connector.allowDomain(Integer.parseInt(decisionRequests.take()), "phishing.example");
            assertEquals("passed", outcome(allowed, 5000));
        }
        assertEquals("passed", outcome(open("phishing.example"), 5000));
        assertEquals(0, decisionRequests.size());
    }

    /** A GET for the host, sent to the proxy. */
    private Socket open(String host) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), proxyPort);
        socket.getOutputStream().write(("GET http://" + host + "/page HTTP/1.1\r\nHost: " + host + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }

    /** passed: the stub's answer came; blocked: closed without one; null: no answer yet. */
    private static String outcome(Socket socket, int timeoutMillis) throws IOException {
        socket.setSoTimeout(timeoutMillis);
        try {
            return socket.getInputStream().read() == -1 ? "blocked" : "passed";
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private final class App implements ForegroundAppHandler {
        public String getForegroundApp() { return null; }
        public ConnectionType getConnectionType() { return null; }
        public ConnectionTypeInfo getTypeInfo() { return null; }
        public SettingsStore getSettings() { return null; }
        public CacheUsageStore getCacheStore() { return null; }
        public com.velledex.proxyserver.ActivityStats getActivityStats() {
            return com.velledex.network.UdpReaderTest.answering(com.velledex.proxyserver.ActivityStats.class, name -> -1);
        }
        public boolean isAllowed(int uid, String host) { return true; }
        public void requestDomainDecision(String host, Integer requestId) {
            decisionRequests.add(host);
            decisionRequests.add(String.valueOf(requestId));
        }
        public void recordUdpFlow(int protocol, InetSocketAddress source, InetSocketAddress destination) { }
        public void reportFailure(String reason) { }
        public com.velledex.connector.ConnectorRegistry getRegistry() { return null; }
    }

    private static final class Protector implements SocketProtector {
        public boolean protectSocket(Socket socket) { return true; }
        public SocketChannel createChannel() throws IOException { return SocketChannel.open(); }
        public DatagramChannel createDatagramChannel(boolean blocking) throws IOException { return DatagramChannel.open(); }
        public void close(DatagramChannel channel) { close((Channel) channel); }

        public void close(Channel channel) {
            try {
                channel.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
