package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.app.wifisecurity.OpenWifi;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ProxyState;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.inject.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiPrivacyManagerTest {

    private final CacheEngineApplication app = (CacheEngineApplication) RuntimeEnvironment.getApplication();

    private Object binding(String name) throws Exception {
        Field field = app.getComponent().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Provider<?>) field.get(app.getComponent())).get();
    }

    @Test
    public void anOpenWifiAndTheProxysReachAndQuotaSendThePrivacyCommands() throws Exception {
        new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(MoboConfigInstance.applyYaml(("global:\n  sendDcpDisableBroadcast: true\n"
                + "  wifiPrivacyForwardingConfig:\n    enableForwarding: true\n    useSSL: true\n")
                .getBytes(StandardCharsets.UTF_8)));
        CacheEngineComponent component = (CacheEngineComponent) app.getComponent();
        component.getSettingsStore().putBoolean(PreferenceKey.WIFI_PRIVACY, true);
        OpenWifi.join(app, "Cafe", "[ESS]");
        WifiPrivacyManager privacy = (WifiPrivacyManager) binding("wifiPrivacyManagerProvider");
        NetworkInfoProvider network = (NetworkInfoProvider) binding("networkInfoProviderProvider");

        privacy.onStateChanged(app, 4);
        privacy.onWifiConnectionChanged(network.getCurrentNetwork());
        assertEquals(300, lastCommand());
        privacy.setProxyState(ProxyState.STARTED);
        privacy.onDcpAccessibilityChange(true, null);
        assertEquals(400, lastCommand());
        privacy.onDcpAccessibilityChange(false, null);
        assertEquals(401, lastCommand());
        privacy.onMaxQuotaReached();
        assertEquals(301, lastCommand());
    }

    private int lastCommand() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("command", -1);
    }
}
