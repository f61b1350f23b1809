package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velledex.cache.TelephonyManager2;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineHolder;
import com.velledex.managementconsole.MmcStandIn;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The check against the management-console stand-in on 127.0.0.1, over Wi-Fi as the config asks. */
@RunWith(RobolectricTestRunner.class)
public class ClientEnabledCheckTest {

    private MmcStandIn console;
    private SettingsStore settings;
    private int starts;
    private ClientEnabledCheck check;

    @Before
    public void setUp() throws Exception {
        console = new MmcStandIn();

        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        CacheEngineComponent component = CacheEngineHolder.INSTANCE.get(context).getComponent();
        settings = component.getSettingsStore();
        settings.setString(PreferenceKey.MMC_ADDRESS, console.address());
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
        console.stop();
    }

    private List<String> calls() {
        List<String> calls = new ArrayList<String>();
        for (MmcStandIn.Call call : console.calls) {
            calls.add(call.method + " agentGuid=" + call.header("agentGuid") + " autoDisabled=" + call.header("autoDisabled"));
        }
        return calls;
    }

    @Test
    public void consoleReenablesADisabledClientAndTheEngineStarts() {
        settings.setBoolean(PreferenceKey.ENABLED, true);
        settings.setBoolean(PreferenceKey.MMC_CLIENT_DISABLED, true);

        console.clientEnabled = false;
        check.run();
        assertEquals("[checkClientEnabled agentGuid=agent-1 autoDisabled=null]", calls().toString());
        assertTrue(settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED));
        assertEquals(0, starts);

        console.clientEnabled = true;
        check.run();
        assertFalse(settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED));
        assertEquals(1, starts);

        // Nothing to re-enable any more: the console is not asked again.
        check.run();
        assertEquals(2, calls().size());
    }

    @Test
    public void clientTheUserSwitchedOffIsReportedAndNotAskedAbout() {
        // A store set up by a first run (initApplication stores the app's version name).
        settings.setString(PreferenceKey.APP_VERSION, "1.0");
        settings.setBoolean(PreferenceKey.ENABLED, false);
        settings.setBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, true);

        check.run();

        assertEquals("[userDisabledCacheFront agentGuid=agent-1 autoDisabled=excessive restarts]", calls().toString());
        assertEquals(0, starts);
    }
}
