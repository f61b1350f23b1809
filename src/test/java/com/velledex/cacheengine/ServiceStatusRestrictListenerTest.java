package com.velledex.cacheengine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cache.EventBus;
import com.velledex.cache.PrSenderTest;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxy.RestrictNetworkFilter;
import com.velledex.proxy.RestrictNetworkFilterTest;
import com.velledex.proxy.UidResolver;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.ServiceStatus;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.exceptions.AgentNotFoundException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStatusRestrictListenerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void aWhitelistedAppInstalledLaterIsAllowedUntilItIsRemoved() throws Exception {
        MoboConfig config = RestrictNetworkFilterTest.config(tmp,
                "global:\n  restrictNetworkConfig:\n    appWhitelist: [com.late]\n");
        // only this app is installed when the filter reads the config
        UidResolver resolver = new UidResolver() {
            @Override
            public int resolve(String appName) throws AgentNotFoundException {
                if (!"self".equals(appName)) {
                    throw new AgentNotFoundException(appName);
                }
                return 10000;
            }
        };
        SettingsStore settings = PrSenderTest.settings();
        settings.putBoolean(PreferenceKey.RESTRICT_NETWORK_ENABLED, true);
        RestrictNetworkFilter filter = new RestrictNetworkFilter(config, resolver, "self", settings);
        EventBus bus = new EventBus();
        bus.register(new ServiceStatusRestrictListener(null, filter));

        assertFalse(filter.isAllowed(10001, "example.com"));
        bus.post(new ServiceStatus("com.other", true, 10002));
        assertFalse(filter.isAllowed(10002, "example.com"));

        bus.post(new ServiceStatus("com.late", true, 10001));
        assertTrue(filter.isAllowed(10001, "example.com"));

        bus.post(new ServiceStatus("com.late", false, 10001));
        assertFalse(filter.isAllowed(10001, "example.com"));
    }
}
