package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheEngineApplication;
import com.velledex.cacheengine.SSIDPreferencesImpl;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.datasource.DataUsageDataSourceFactoryTest;
import com.velledex.network.UdpReaderTest;
import com.velledex.proxy.network.NetworkInfoProvider;
import com.velledex.settings.ConnectionTypeInfo;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ServerRegion;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.WifiSecurityType;
import com.velledex.util.NetworkState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PausingStateManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void pausesUnlessAResumeReasonHolds() throws Exception {
        UdpReaderTest.loadConfig(tmp);
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore settings = ((CacheEngineApplication) context).getComponent().getSettingsStore();
        final ConnectionTypeInfo cellular = new ConnectionTypeInfo(ConnectionType.CELLULAR, "LTE", WifiSecurityType.NOT_APPLICABLE);
        NetworkInfoProvider networks = new NetworkInfoProvider() {
            public ConnectionTypeInfo getCurrentNetwork() { return cellular; }
            public void setDuplicateResponse(boolean enabled) { }
            public void setChromeDcpCaching(boolean enabled) { }
            public Info getInfo(ConnectionType connectionType) { return null; }
        };
        NetworkState state = new NetworkState() {
            public String getStateCode() { return "1"; }
            public boolean isRestricted(ConnectionTypeInfo network) { return false; }
            public String getSubType() { return "LTE"; }
            public boolean isWifi() { return false; }
            public String getNetworkId() { return null; }
            public String getNetworkName() { return null; }
            public String getNetworkAddress() { return null; }
            public String getKnownNetworks() { return null; }
            public boolean isCellularForwarding() { return false; }
            public boolean isExempt(ConnectionTypeInfo connection) { return false; }
            public void trackSession(String sessionKey) { }
        };
        PausingStateManager pausing = new VpnPausingStateManager(context, null, settings, new DataCompressionProxyManager(), networks, state,
                new SSIDPreferencesImpl(context, new SsidStore(DataUsageDataSourceFactoryTest.newFactory().getSsidDataSource()), settings),
                ((CacheEngineApplication) context).getComponent().getFeatureManager());

        assertTrue(pausing.setPausingState(true));

        // a chosen region only resumes with place shifting on
        settings.putString(PreferenceKey.DCP_SERVER_REGION, ServerRegion.EU.toString());
        assertTrue(pausing.setPausingState(false));
        settings.putBoolean(PreferenceKey.PLACE_SHIFTING, true);
        assertFalse(pausing.setPausingState(false));
    }
}
