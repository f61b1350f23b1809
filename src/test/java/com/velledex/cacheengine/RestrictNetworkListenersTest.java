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
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestrictNetworkListenersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    /** This app is uid 10000; com.late is 10001, and installed only when lateInstalled. */
    private RestrictNetworkFilter filter(MoboConfig config, final boolean lateInstalled) {
        UidResolver resolver = new UidResolver() {
            @Override
            public int resolve(String appName) throws AgentNotFoundException {
                if ("self".equals(appName)) {
                    return 10000;
                }
                if (lateInstalled && "com.late".equals(appName)) {
                    return 10001;
                }
                throw new AgentNotFoundException(appName);
            }
        };
        SettingsStore settings = PrSenderTest.settings();
        settings.putBoolean(PreferenceKey.RESTRICT_NETWORK_ENABLED, true);
        return new RestrictNetworkFilter(config, resolver, "self", settings);
    }

    @Test
    public void aNewConfigsWhitelistTakesEffect() throws Exception {
        MoboConfig config = RestrictNetworkFilterTest.config(tmp,
                "global:\n  restrictNetworkConfig:\n    appWhitelist: [com.other]\n");
        RestrictNetworkFilter filter = filter(config, true);
        MoboConfigInstance.get(new RestrictConfigListener(null, filter));
        assertFalse(filter.isAllowed(10001, "example.com"));

        new File(AppDirectories.BIN_DIR + "mobo_config_merged.yml")
                .setLastModified(System.currentTimeMillis() - 60000);
        MoboConfigInstance.applyYaml("global:\n  restrictNetworkConfig:\n    appWhitelist: [com.late]\n"
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(filter.isAllowed(10001, "example.com"));
    }

    @Test
    public void aWhitelistedAppInstalledLaterIsAllowedUntilItIsRemoved() throws Exception {
        MoboConfig config = RestrictNetworkFilterTest.config(tmp,
                "global:\n  restrictNetworkConfig:\n    appWhitelist: [com.late]\n");
        // com.late is not installed yet when the filter reads the config
        RestrictNetworkFilter filter = filter(config, false);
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
