package com.velledex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.managementconsole.MmcStandIn;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrSenderTest {

    private final MmcStandIn mmc = startMmc();

    private static MmcStandIn startMmc() {
        try {
            return new MmcStandIn();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The settings store as CacheEngineModule builds it. */
    /** The running app's settings store. */
    public static SettingsStore settings() {
        return ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore();
    }

    @After
    public void stopMmc() {
        mmc.stop();
    }

    @Test
    public void reportIsPostedWithTheDeviceIdentifiersOnceRegistered() throws Exception {
        SettingsStore settings = settings();
        settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());

        assertFalse(PrSender.send("before registration", settings, null, null, null));
        assertTrue(mmc.calls.isEmpty());

        settings.putString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
        settings.putString(PreferenceKey.MMC_OWNER_GUID, "owner-1");
        settings.putLong(PreferenceKey.AOID, 42L);
        assertTrue(PrSender.send("Report a problem", settings, null, null, null));

        MmcStandIn.Call call = mmc.calls.get(0);
        assertEquals("postProblemReport", call.method);
        assertEquals("agent-1", call.header("agentGuid"));
        assertEquals("owner-1", call.header("ownerGuid"));
        assertEquals("42", call.header("agentOid"));
        JSONObject body = new JSONObject(new String(call.body, StandardCharsets.UTF_8));
        assertEquals("Report a problem", body.getString("description"));
        assertTrue(body.has("model"));
    }

    @Test
    public void unreachableConsoleGivesFailed() {
        SettingsStore settings = settings();
        settings.putString(PreferenceKey.MMC_ADDRESS, mmc.address());
        mmc.stop();
        PrSender.Request request = new PrSender.Request();
        request.description = "x";
        assertEquals(PrSender.Result.FAILED, PrSender.send(request, "owner-1", "agent-1", settings, null, null, false));
    }
}
