package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    public void aProductSoldThroughABillingMethodRequiresALicense() throws IOException {
        File bin = tmp.newFolder("bin");
        AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
        AppDirectories.USER_DIR.setPathWithSeparator(tmp.newFolder("user").getPath() + File.separator);
        for (String name : new String[] {"mobo_config_base.yml", "mobo_config.yml"}) {
            Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath());
        }
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        PlatformRestrictionsPolicy policy = new PlatformRestrictionsPolicy();

        // the shipped config sells the product through Google Play
        assertTrue(policy.requiresLicense());

        new File(bin, "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(MoboConfigInstance.applyYaml("global:\n  maxLogFiles: 7\n".getBytes(StandardCharsets.UTF_8)));
        assertFalse(policy.requiresLicense());
    }
}
