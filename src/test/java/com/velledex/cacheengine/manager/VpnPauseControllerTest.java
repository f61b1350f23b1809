package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velledex.account.AccountDataSource;
import com.velledex.cache.EventBus;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.SSIDPreferencesImpl;
import com.velledex.common.client.ClientContext;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.source.DataUsageDataSourceFactory;
import com.velledex.common.storage.datasource.DataUsageDataSourceFactoryTest;
import com.velledex.core.context.CacheEngineContext;
import com.velledex.cache.TelephonyManager2;
import com.velledex.mitm.MitmDetectedAction;
import com.velledex.network.UdpReaderTest;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnPauseControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void aNewNetworkTypeIsReportedOnceAfterTheTrackerWasInitialised() {
        SettingsStore settings = ((CacheEngineApplication) RuntimeEnvironment.getApplication()).getComponent().getSettingsStore();
        AbstractPauseController.NetworkTypeTracker tracker = new AbstractPauseController.NetworkTypeTracker(settings);
        WifiStatus status = new WifiStatus();
        status.connected = true;
        status.vpnConnected = true;
        status.networkType = 1;
        tracker.update(status);
        assertFalse(tracker.hasNetworkTypeChanged());

        status.networkType = 0;
        tracker.update(status);
        assertTrue(tracker.hasNetworkTypeChanged());
        assertFalse(tracker.hasNetworkTypeChanged());
    }

    @Test
    public void pausesTheVpnForACaptivePortalAndResumesOnceLoggedIn() throws Exception {
        UdpReaderTest.loadConfig(tmp);
        Application context = RuntimeEnvironment.getApplication();
        SettingsStore settings = ((CacheEngineApplication) context).getComponent().getSettingsStore();
        settings.putBoolean(PreferenceKey.ENABLED, true);
        DataUsageDataSourceFactory data = DataUsageDataSourceFactoryTest.newFactory();
        SSIDPreferencesImpl ssids = new SSIDPreferencesImpl(context, new SsidStore(data.getSsidDataSource()), settings);
        CacheEngineContext network = new CacheEngineContext(new DataCompressionProxyManager());
        CacheManager notifier = (CacheManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CacheManager.class}, (proxy, method, args) -> null);

        AutoSecureController resume = (AutoSecureController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AutoSecureController.class}, (proxy, method, args) -> false);

        VpnPauseController controller = new VpnPauseController(context, new PlatformRestrictionsPolicy(),
                resume, settings, ssids, new ConnectionDetailsManager(context), network,
                new AccountDataSource(network, settings),
                new ClientContext(context, null, Object.class, null, null, 0, 0, 0), data,
                new TelephonyManager2(context), new TrafficRedirector() { }, new DefaultProxyController("proxy"),
                new EventBus(), new WifiSessionPauser(context), new MitmDetectedAction(context, ssids),
                new ProxyStatsRecorder(context), null, notifier);

        controller.onSystemEventAsync(com.velledex.settings.SystemEvents.SystemEventType.CONNECTION_CHANGE);
        assertEquals(114, lastCommand(context));

        // command 118 (captive portal) reaches the controller as forwarding paused
        controller.setForwardingPaused(true);
        assertTrue(controller.isCaptivePortal());
        assertEquals(113, lastCommand(context));

        controller.setForwardingPaused(false);
        assertEquals(114, lastCommand(context));
    }

    private static int lastCommand(Application context) {
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("command", -1);
    }
}
