package com.velledex.cacheengine.app.datawhitelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DataWhitelistUpdateActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void theDialogListsTheWhitelistDescriptions() throws Exception {
        File bin = tmp.newFolder();
        AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
        AppDirectories.USER_DIR.setPathWithSeparator(tmp.newFolder().getPath() + File.separator);
        for (String name : new String[] {"mobo_config_base.yml", "mobo_config.yml"}) {
            Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath());
        }
        MoboConfigInstance.reset();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.get();
        new File(bin, "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
        String yaml = "global:\n  optimizeWhitelist:\n    domains:\n"
                + "    - {name: 'video\\.example', description: Video streaming}\n"
                + "    - {name: 'maps\\.example', description: Maps}\n";
        assertTrue(MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8)));

        Robolectric.buildActivity(DataWhitelistUpdateActivity.class).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("- Video streaming\n- Maps", shadowOf(dialog).getMessage().toString().trim());
    }
}
