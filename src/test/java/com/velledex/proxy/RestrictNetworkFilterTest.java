package com.velledex.proxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cache.PrSenderTest;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.network.UdpReaderTest;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.exceptions.AgentNotFoundException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestrictNetworkFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    /** The shipped config with the partner YAML applied over it. */
    public static MoboConfig config(TemporaryFolder tmp, String yaml) throws Exception {
        File bin = UdpReaderTest.loadConfig(tmp);
        new File(bin, "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8)));
        return MoboConfigInstance.get();
    }

    @Test
    public void appsOutsideTheWhitelistOrOnTheBlacklistAreRefused() throws Exception {
        MoboConfig config = config(tmp, "global:\n  restrictNetworkConfig:\n"
                + "    appWhitelist: [com.allowed, com.both]\n    appBlacklist: [com.both]\n");
        final List<String> apps = Arrays.asList("self", "com.allowed", "com.both", "com.other");
        UidResolver resolver = new UidResolver() {
            @Override
            public int resolve(String appName) throws AgentNotFoundException {
                if (!apps.contains(appName)) {
                    throw new AgentNotFoundException(appName);
                }
                return 10000 + apps.indexOf(appName);
            }
        };
        SettingsStore settings = PrSenderTest.settings();
        RestrictNetworkFilter filter = new RestrictNetworkFilter(config, resolver, "self", settings);

        // the setting is off: nothing is restricted
        assertTrue(filter.isAllowed(10003, "example.com"));

        settings.putBoolean(PreferenceKey.RESTRICT_NETWORK_ENABLED, true);
        assertTrue(filter.isAllowed(10000, "example.com"));
        assertTrue(filter.isAllowed(10001, "example.com"));
        assertFalse(filter.isAllowed(10002, "example.com"));
        assertFalse(filter.isAllowed(10003, "example.com"));
    }
}
