package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.network.UdpReaderTest;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformRestrictionsPolicyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void aProductSoldThroughABillingMethodRequiresALicense() throws Exception {
        File bin = UdpReaderTest.loadConfig(tmp);
        PlatformRestrictionsPolicy policy = new PlatformRestrictionsPolicy();

        // the shipped config sells the product through Google Play
        assertTrue(policy.requiresLicense());

        new File(bin, "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(MoboConfigInstance.applyYaml("global:\n  maxLogFiles: 7\n".getBytes(StandardCharsets.UTF_8)));
        assertFalse(policy.requiresLicense());
    }
}
