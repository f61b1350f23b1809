package com.velledex.cacheengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.connector.StaticConfigProvider;
import com.velledex.network.UdpReaderTest;
import com.velledex.proxyserver.CaptivePortalDetector;
import com.velledex.proxyserver.ForegroundAppHandler;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The configured checks run against a server on 127.0.0.1: 204 is an open network, else a portal. */
@RunWith(RobolectricTestRunner.class)
public class CaptivePortalCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        UdpReaderTest.loadConfig(tmp);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/generate_204", ex -> {
            ex.getResponseHeaders().add("Connection", "close");
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.createContext("/portal", ex -> {
            byte[] body = "<html>login</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the client CacheUtilities hands the detector
        ForegroundAppHandler proxyServer = (ForegroundAppHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ForegroundAppHandler.class}, (proxy, method, args) -> null);
        CaptivePortalDetector.setHttpClient(
                new CompressionProxyTester(proxyServer, new StaticConfigProvider(), RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        server.stop(0);
        MoboConfigInstance.reset();
        CaptivePortalDetector.setHttpClient(null);
    }

    private void checks(String... paths) throws Exception {
        StringBuilder yaml = new StringBuilder("global:\n  captivePortalChecks:\n");
        for (String path : paths) {
            yaml.append("    - url: ").append(base).append(path).append("\n      stopOnMatch: false\n");
        }
        assertTrue(MoboConfigInstance.applyYaml(yaml.toString().getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void expectedNoContentIsOpenAnyOtherPageIsCaptive() throws Exception {
        checks("/generate_204");
        assertFalse(CaptivePortalDetector.isCaptive());
        checks("/portal");
        assertTrue(CaptivePortalDetector.isCaptive());
    }

    @Test
    public void laterCheckRunsWhenEarlierOneDoesNotStop() throws Exception {
        checks("/generate_204", "/portal");
        assertTrue(CaptivePortalDetector.isCaptive());
    }
}
