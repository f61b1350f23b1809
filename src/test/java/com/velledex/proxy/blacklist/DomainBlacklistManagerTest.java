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
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.storage.datasource.DomainBlacklistDataSourceFactory;
import com.velledex.connector.ConnectorConfig;
import com.velledex.connector.HandlerFactory;
import com.velledex.connector.SocketProtector;
import com.velledex.connector.TcpConnector;
import com.velledex.proxyserver.ForegroundAppHandler;
import com.velledex.proxyserver.ProxyConnection;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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


/** The blocking job: the VPN's connector checks each connection's host through the manager. */
@RunWith(RobolectricTestRunner.class)
public class DomainBlacklistManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<String> decisionRequests = new LinkedBlockingQueue<>();
    private TcpConnector connector;

    @After
    public void stop() {
        if (connector != null) {
            connector.shutdown();
        }
    }

    @Test
    public void listedHostWaitsForTheDecisionThenIsRefusedOrPassesAndUnlistedPasses() throws Exception {
        File bin = tmp.newFolder("bin");
        AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
        AppDirectories.USER_DIR.setPathWithSeparator(tmp.newFolder("user").getPath() + File.separator);
        for (String name : new String[] {"mobo_config_base.yml", "mobo_config.yml"}) {
            Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath());
        }
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.get();
        MoboConfigInstance.applyYaml(("global:\n  blacklistConfig:\n    enabled: true\n"
                + "    enableRequestLevelBlacklist: true\n").getBytes(StandardCharsets.UTF_8));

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
        connector = new TcpConnector(new ConnectorConfig("127.0.0.1", 0, new HandlerFactory() { }));
        connector.start(manager, new App(), new Protector());

        assertEquals("passed", open("www.unlisted.example").outcome());
        // porn is not in the blocking level
        assertEquals("passed", open("porn.example").outcome());

        Connection waiting = open("www.malware.example");
        assertEquals("www.malware.example", decisionRequests.poll(5, TimeUnit.SECONDS));
        assertNull(waiting.outcomes.poll(300, TimeUnit.MILLISECONDS));
        connector.blockDomain(Integer.parseInt(decisionRequests.take()), "www.malware.example");
        assertEquals("blocked", waiting.outcome());
        // decided: refused at once, without asking again
        assertEquals("blocked", open("www.malware.example").outcome());

        Connection allowed = open("phishing.example");
        assertEquals("phishing.example", decisionRequests.poll(5, TimeUnit.SECONDS));
        connector.allowDomain(Integer.parseInt(decisionRequests.take()), "phishing.example");
        // the worker may hand the connection its I/O before or after telling it that it is allowed
        assertEquals(new HashSet<>(Arrays.asList("allowed", "passed")),
                new HashSet<>(Arrays.asList(allowed.outcome(), allowed.outcome())));
        assertEquals("passed", open("phishing.example").outcome());
        assertEquals(0, decisionRequests.size());
    }

    private Connection open(String host) throws IOException {
        Connection connection = new Connection(host);
        connector.schedule(connection);
        return connection;
    }

    private final class App implements ForegroundAppHandler {
        public String getForegroundApp() { return null; }
        public ConnectionType getConnectionType() { return null; }
        public ConnectionTypeInfo getTypeInfo() { return null; }
        public SettingsStore getSettings() { return null; }
        public CacheUsageStore getCacheStore() { return null; }
        public com.velledex.proxyserver.ActivityStats getActivityStats() { return null; }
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

    /** An app's connection whose request bytes wait in a pipe; it records what became of it. */
    private static final class Connection extends ProxyConnection {
        final BlockingQueue<String> outcomes = new LinkedBlockingQueue<>();
        private final String host;
        private final Pipe pipe = Pipe.open();

        Connection(String host) throws IOException {
            this.host = host;
            pipe.sink().write(ByteBuffer.wrap(new byte[] {1}));
            pipe.source().configureBlocking(false);
        }

        String outcome() throws InterruptedException {
            return outcomes.poll(5, TimeUnit.SECONDS);
        }

        public int uid() { return 10001; }
        public String host() { return host; }
        public void block() { outcomes.add("blocked"); close(); }
        public void allow() { outcomes.add("allowed"); }
        public boolean isBypassed() { return false; }
        public boolean canPause() { return true; }
        public boolean isPaused() { return false; }

        public void start(Context context) throws IOException {
            pipe.source().register(context.selector, SelectionKey.OP_READ, this);
        }

        public boolean handleKey(SelectionKey key) {
            outcomes.add("passed");
            return true;
        }

        public void register(Selector selector) { }
        public boolean hasPendingWrite() { return false; }
        public void flushWrite() { }
        public boolean needsReschedule() { return false; }
        public boolean isCached() { return false; }
        public boolean isExempt() { return false; }
        public Long timeoutOverride() { return null; }
        public boolean isTimedOut() { return false; }
        public void onTimeout() { }
        public boolean shouldClose() { return false; }
        public boolean isPersistent() { return false; }
        public boolean isRecyclable() { return true; }
        public void release() { }

        public void close() {
            try {
                pipe.source().close();
                pipe.sink().close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
