package com.velledex.common.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.settings.Feature;
import com.velledex.settings.PreferenceKey;
import com.velledex.settings.SettingsStore;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PremiumAccessTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void withoutALicenceOnlyTheConfiguredFreeFeaturesAreUnlocked() throws Exception {
        File bin = tmp.newFolder("bin");
        AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
        AppDirectories.USER_DIR.setPathWithSeparator(tmp.newFolder("user").getPath() + File.separator);
        for (String name : new String[] {"mobo_config_base.yml", "mobo_config.yml"}) {
            Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath());
        }
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.get();
        new File(bin, "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        assertTrue(MoboConfigInstance.applyYaml("global:\n  billingConfig:\n    freeFeatures: [safeweb]\n".getBytes(StandardCharsets.UTF_8)));
        SettingsStore settings = BillingUtilsTest.settings();

        assertTrue(PremiumAccess.isFeatureUnlocked(settings, Feature.SAFEWEB));
        assertFalse(PremiumAccess.isFeatureUnlocked(settings, Feature.SECUREWIFI));

        settings.putBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        assertTrue(PremiumAccess.hasPremium(settings));
        assertTrue(PremiumAccess.isFeatureUnlocked(settings, Feature.SECUREWIFI));
    }
}
