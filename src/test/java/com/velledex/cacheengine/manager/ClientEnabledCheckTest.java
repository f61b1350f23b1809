package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cache.TelephonyManager2;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The check against a management-console stand-in on 127.0.0.1, over Wi-Fi as the config asks. */
@RunWith(RobolectricTestRunner.class)
public class ClientEnabledCheckTest {

    private HttpServer console;
    private volatile String updated;
    private final List<String> calls = new CopyOnWriteArrayList<String>();
    private SettingsStore settings;
    private int starts;
    private ClientEnabledCheck check;

    @Before
    public void setUp() throws Exception {
        console = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        console.createContext("/", ex -> {
            calls.add(ex.getRequestURI().getPath() + " agentGuid=" + ex.getRequestHeaders().getFirst("agentGuid")
                    + " autoDisabled=" + ex.getRequestHeaders().getFirst("autoDisabled"));
            ex.getResponseHeaders().add("updated", updated);
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        console.start();

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        CacheEngineComponent component = CacheEngineHolder.INSTANCE.get(context).getComponent();
        settings = component.getSettingsStore();
        settings.setString(PreferenceKey.MMC_ADDRESS, "http://127.0.0.1:" + console.getAddress().getPort());
        settings.setString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
        EngineStarter engine = new EngineStarter() {
            @Override
            public void start() {
                starts++;
            }

            @Override
            public boolean isReady() {
                return true;
            }
        };
        check = new ClientEnabledCheck(engine, component.getConnectionDetails(), settings, new TelephonyManager2(context));
    }

    @After
    public void tearDown() {
        console.stop(0);
    }

    @Test
    public void consoleReenablesADisabledClientAndTheEngineStarts() {
        settings.setBoolean(PreferenceKey.ENABLED, true);
        settings.setBoolean(PreferenceKey.MMC_CLIENT_DISABLED, true);

        updated = "false";
        check.run();
        assertEquals("[/checkClientEnabled agentGuid=agent-1 autoDisabled=null]", calls.toString());
        assertTrue(settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED));
        assertEquals(0, starts);

        updated = "true";
        check.run();
        assertFalse(settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED));
        assertEquals(1, starts);

        // Nothing to re-enable any more: the console is not asked again.
        check.run();
        assertEquals(2, calls.size());
    }

    @Test
    public void clientTheUserSwitchedOffIsReportedAndNotAskedAbout() {
        // A store set up by a first run (initApplication stores the app's version name).
        settings.setString(PreferenceKey.APP_VERSION, "1.0");
        settings.setBoolean(PreferenceKey.ENABLED, false);
        settings.setBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, true);
        updated = "true";

        check.run();

        assertEquals("[/userDisabledCacheFront agentGuid=agent-1 autoDisabled=excessive restarts]", calls.toString());
        assertEquals(0, starts);
    }
}
