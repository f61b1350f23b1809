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
        controller.start();
    }

    @After
    public void tearDown() {
        mmc.stop();
    }

    @Test
    public void theStartedLoopRegistersWithTheConsoleAndAsksForItsTasks() throws Exception {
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
    public void consoleDisablingTheClientStopsTheEngine() {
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
