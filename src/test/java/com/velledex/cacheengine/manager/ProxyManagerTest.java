package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.velledex.common.config.MoboConfigInstance;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The proxy manager's test fetch against a server on 127.0.0.1 that the config names. */
@RunWith(RobolectricTestRunner.class)
public class ProxyManagerTest {

    private HttpServer server;
    private volatile byte[] answer;
    private Context context;
    private SharedPreferences prefs;
    private ServiceController<ProxyManager> service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/proxytest", ex -> {
            ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        assertTrue(MoboConfigInstance.applyYaml(("global:\n  vpn:\n    proxyTestUrl: http://127.0.0.1:"
                + server.getAddress().getPort() + "/proxytest\n").getBytes(StandardCharsets.UTF_8)));
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(ProxyManager.SVC, Context.MODE_PRIVATE);
        service = Robolectric.buildService(ProxyManager.class).create();
        assertNotNull(service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop(0);
    }

    private void command(int command, int value, String data) {
        context.sendBroadcast(new Intent(CacheStateReceiver.ACTION_COMMAND)
                .putExtra("command", command).putExtra("int", value).putExtra("string", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the test fetch's background work and its broadcasts run until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String globalProxy() {
        return Settings.Global.getString(context.getContentResolver(), Settings.Global.HTTP_PROXY);
    }

    @Test
    public void enableCommandTestsTheProxyThenRedirectsToItAndDisableTakesItOff() throws Exception {
        answer = "ok".getBytes(StandardCharsets.UTF_8);

        command(504, 8123, "example.com");
        await(() -> prefs.getBoolean("proxyEnabled", false));

        assertTrue(prefs.getBoolean("proxyAlive", false));
        assertEquals(8123, prefs.getInt("port", 0));
        assertEquals("127.0.0.1:8123", globalProxy());

        command(2, 0, null);
        assertNull(globalProxy());
        assertFalse(prefs.getBoolean("proxyEnabled", true));
    }

    @Test
    public void emptyAnswerTakesTheProxyOffAndAsksForTheServiceAgain() throws Exception {
        answer = new byte[0];
        BroadcastCounter startRequests = new BroadcastCounter(502);
        context.registerReceiver(startRequests, new android.content.IntentFilter(CacheStateReceiver.ACTION_COMMAND));

        command(504, 8123, null);
        await(() -> startRequests.count > 0);

        assertFalse(prefs.getBoolean("proxyAlive", true));
        assertNull(globalProxy());
    }

    @Test
    public void pauseAppCommandsAreKeptUntilTheCaptivePortalIsLeft() {
        command(116, 0, "com.example.game");
        assertEquals("com.example.game", prefs.getString("pause_app", null));
        command(119, 0, null);
        assertFalse(prefs.contains("pause_app"));
    }

    static final class BroadcastCounter extends android.content.BroadcastReceiver {
        private final int command;
        volatile int count;

        BroadcastCounter(int command) {
            this.command = command;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("command", -1) == command) {
                count++;
            }
        }
    }
}
