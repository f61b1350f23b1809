package com.velledex.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.settings.Callback;
import com.velledex.settings.paths.AppDirectories;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoboConfigInstanceTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File bin;
  private final List<MoboConfig> notified = new ArrayList<MoboConfig>();

  @Before
  public void setUp() throws IOException {
    bin = tmp.newFolder("bin");
    File user = tmp.newFolder("user");
    AppDirectories.BIN_DIR.setPathWithSeparator(bin.getPath() + File.separator);
    AppDirectories.USER_DIR.setPathWithSeparator(user.getPath() + File.separator);
    for (String name : new String[] {"mobo_config_base.yml", "mobo_config.yml"}) {
      Files.copy(new File("src/main/assets", name).toPath(), new File(bin, name).toPath());
    }
    MoboConfigInstance.reset();
    MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
    MoboConfigInstance.get(new Callback<MoboConfig>() {
      @Override
      public void callback(MoboConfig config) {
        notified.add(config);
      }
    });
    // the merged file is older than any file pushed later in a test
    new File(bin, "mobo_config_merged.yml").setLastModified(System.currentTimeMillis() - 60000);
  }

  @Test
  public void getMergesPartnerOverBaseAndValidates() {
    GlobalConfig global = MoboConfigInstance.get().getGlobal();
    // from the partner file
    assertTrue(global.getSupportedBillingMethods().containsValue("GOOGLE_PLAY_STORE"));
    // from the base file, in the same section
    assertEquals("Balanced", global.getWifiBonding().getPolicy());
    assertEquals("generic", MoboConfigInstance.get().getDefaultApp().getName());
    assertTrue(new File(bin, "mobo_config_merged.yml").exists());
  }

  @Test
  public void applyYamlReplacesPartnerFileReloadsAndNotifies() throws IOException {
    File user = new File(tmp.getRoot(), "user");
    int userFiles = user.list().length;
    assertTrue(MoboConfigInstance.applyYaml("global:\n  maxLogFiles: 7\n".getBytes(StandardCharsets.UTF_8)));
    // the backup of the previous partner file is not left behind
    assertEquals(userFiles, user.list().length);

    assertEquals(7, MoboConfigInstance.get().getGlobal().getMaxLogFiles());
    assertEquals("Balanced", MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicy());
    assertEquals(1, notified.size());
    assertEquals(7, notified.get(0).getGlobal().getMaxLogFiles());
  }

  @Test
  public void applyYamlRefusesBadYamlAndKeepsPreviousFileAndConfig() throws IOException {
    byte[] previous = Files.readAllBytes(new File(bin, "mobo_config.yml").toPath());
    String[] bad = {
        "global: [unclosed\n", // not YAML: the merge fails
        "apps: []\n", // merges, but fails validation: no apps
    };
    for (String yaml : bad) {
      try {
        MoboConfigInstance.applyYaml(yaml.getBytes(StandardCharsets.UTF_8));
        fail("accepted: " + yaml);
      } catch (IOException expected) {
        // refused
      }
      assertEquals(new String(previous, StandardCharsets.UTF_8),
          new String(Files.readAllBytes(new File(bin, "mobo_config.yml").toPath()), StandardCharsets.UTF_8));
      assertTrue(MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().containsValue("GOOGLE_PLAY_STORE"));
    }
  }
}
