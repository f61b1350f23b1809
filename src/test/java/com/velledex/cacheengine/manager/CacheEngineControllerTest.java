package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.managementconsole.MmcStandIn;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The controller the component builds, started against a console stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CacheEngineControllerTest {

    private MmcStandIn mmc;
    private Application app;
    private SettingsStore settings;
    private CacheEngineController controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        mmc = new MmcStandIn();
        CacheEngineComponent component = ((CacheEngineApplication) app).getComponent();
        settings = component.getSettingsStore();
        settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
        controller = component.getCacheEngineController();
    }

    @After
    public void tearDown() {
        // The loop left running sleeps the config's request interval again.
        settings.putBoolean(PreferenceKey.MMC_REQUEST_INTERVAL_OVERRIDDEN, false);
        mmc.stop();
    }

    private int checkins() {
        int count = 0;
        for (MmcStandIn.Call call : mmc.calls) {
            count += call.method.equals("bootstrapCheckin") ? 1 : 0;
        }
        return count;
    }

    private void waitForCheckins(int count) throws Exception {
        for (int i = 0; i < 500 && checkins() < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, checkins());
    }

    @Test
    public void theStartedLoopRegistersWithTheConsoleAndAsksForItsTasks() throws Exception {
        controller.start();
        for (int i = 0; i < 250 && mmc.calls.size() < 2; i++) {
            Thread.sleep(20);
        }
        assertEquals("bootstrapCheckin", mmc.calls.get(0).method);
        assertEquals("agent-guid-1", settings.getString(PreferenceKey.MMC_AGENT_GUID));
        MmcStandIn.Call post = mmc.calls.get(1);
        assertEquals("getAgentMessage", post.method);
        assertEquals("agent-guid-1", post.header("agentGuid"));
    }

    @Test
    public void anUnknownAgentRegistersAgainAfterTheRequestInterval() throws Exception {
        // The debug settings' request interval: half a second.
        settings.putBoolean(PreferenceKey.MMC_REQUEST_INTERVAL_OVERRIDDEN, true);
        settings.putLong(PreferenceKey.MMC_REQUEST_INTERVAL, 500L);
        mmc.agentError = "Agent not found: agent-guid-1";
        controller.start();

        waitForCheckins(2);
        Thread.sleep(300);
        assertEquals(2, checkins());
        waitForCheckins(3);
    }

    @Test
    public void consoleDisablingTheClientStopsTheEngine() {
        controller.start();
        settings.putBoolean(PreferenceKey.ENABLED, true);
        controller.mmcSession.setMmcClientDisabled(true);
        shadowOf(Looper.getMainLooper()).idle();

        Intent stop = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getIntExtra("command", 0) == 112) {
                stop = sent;
            }
        }
        assertEquals("com.velledex.cacheengine.ACTION_COMMAND", stop.getAction());
        // The console knows already: the stop is not reported back as the user's.
        assertTrue(settings.getBoolean(PreferenceKey.ENABLED));
    }
}
